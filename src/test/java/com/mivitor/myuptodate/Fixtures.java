/*
 * Test data helpers that read schema resources off the classpath, create SQLite databases from
 * them, fill a complete sample book package, zip folders and make temporary directories. book
 * builds on createSchema and exec, and zip walks a folder tree so a built book can be served as a
 * download.
 */
package com.mivitor.myuptodate;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the test data from the schema files that ship with the app. */
public final class Fixtures {
    /** A 1x1 PNG. */
    public static final byte[] PNG = {
        (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0,
        (byte) 0x90, 'w', 'S', (byte) 0xde, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8, (byte) 0xd7, 99, (byte) 0xf8, (byte) 0xcf,
        (byte) 0xc0, 0, 0, 3, 1, 1, 0, 24, (byte) 0xdd, (byte) 0x8d, (byte) 0xb0, 0, 0, 0, 0, 'I', 'E', 'N', 'D',
        (byte) 0xae, 'B', '`', (byte) 0x82 };

    private Fixtures() {}

    /**
     * Reads a classpath resource whole and decodes it as UTF-8.
     */
    public static String resource(String path) throws Exception {
        try (InputStream in = Fixtures.class.getResourceAsStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Creates the databases a schema file describes ("-- name.db" starts each one) inside dir. */
    public static void createSchema(File dir, String schemaResource) throws Exception {
        dir.mkdirs();
        String dbName = null;
        StringBuilder statement = new StringBuilder();
        for (String line : resource(schemaResource).split("\n")) {
            // A marker is "-- " followed by a name ending in .db; for example, "-- toc.db tables"
            // selects toc.db, because the name is the second space-separated word.
            if (line.matches("-- \\S+\\.db\\b.*")) {
                dbName = line.split(" ")[1];
            } else if (!line.startsWith("--") && !line.trim().isEmpty()) {
                statement.append(line).append('\n');
                // Multi-line statements are kept together until their closing semicolon, then the
                // buffer is cleared for the next one.
                if (line.trim().endsWith(";")) {
                    exec(new File(dir, dbName), statement.toString());
                    statement.setLength(0);
                }
            }
        }
    }

    /**
     * Creates missing parent folders, opens or creates the database, runs one statement with bound
     * args, and closes the database even when the statement fails.
     */
    public static void exec(File db, String sql, Object... args) {
        db.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            database.execSQL(sql, args);
        } finally {
            database.close();
        }
    }

    /**
     * A book package of the given type in dir: two topics (101 heart failure with an image, 102
     * pneumonia), a TOC, an abstract, full text, a thumbnail, a PDF and an icon.
     */
    public static File book(File dir, String id, String type) throws Exception {
        // The schema creates every database that the inserts below fill.
        createSchema(dir, "/schema/offline-book.sql");
        exec(new File(dir, "toc.db"), "INSERT INTO toc VALUES (1, 0, 'Cardiology', NULL, 1), (2, 1, 'Heart failure', '101', 1), (3, 0, 'Infection', '102', 2)");
        // Topic 101's HTML carries element ids, nested markup in a heading and an image reference
        // to img1, which images.db holds.
        exec(new File(dir, "content.db"), "INSERT INTO content VALUES (?, ?, ?), (?, ?, ?)",
            "101", "Heart failure",
            "<h1 id=\"hf\">Heart failure</h1><p>Diuretics first.</p><h2 id=\"tx\">Treatment <b>options</b></h2><img data-image-id=\"img1\">",
            "102", "Pneumonia", "<h1>Pneumonia</h1><p>Antibiotics.</p>");
        exec(new File(dir, "images.db"), "INSERT INTO images VALUES ('img1', 'image/png', ?)", (Object) PNG);
        exec(new File(dir, "thumbs.db"), "INSERT INTO thumbs VALUES ('g1', 'Heart failure algorithm', 'image/png', ?)", (Object) PNG);
        exec(new File(dir, "abstracts.db"), "INSERT INTO abstracts VALUES ('a1', '101', '<p>Trial abstract</p>')");
        exec(new File(dir, "fts.db"), "INSERT INTO fts VALUES ('101', 'Heart failure', 'heart failure treatment with diuretics'), "
            + "('102', 'Pneumonia', 'pneumonia treatment with antibiotics')");
        // search.db links each query to its topic through query_topic.
        exec(new File(dir, "search.db"), "INSERT INTO query VALUES (1, 'heart failure', 10), (2, 'pneumonia', 5)");
        exec(new File(dir, "search.db"), "INSERT INTO query_topic VALUES (1, '101'), (2, '102')");
        exec(new File(dir, "search.db"), "INSERT INTO topic VALUES (101, 'Heart failure'), (102, 'Pneumonia')");
        new File(dir, "pdf").mkdirs();
        Files.write(new File(dir, "pdf/p1.pdf").toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(dir, "icon.png").toPath(), PNG);
        // info.json names the folder after dir itself, so the package matches wherever it is
        // built.
        Files.write(new File(dir, "info.json").toPath(), ("{\"id\":\"" + id + "\",\"title\":\"" + id + " book\",\"folderName\":\""
            + dir.getName() + "\",\"type\":\"" + type + "\",\"iconFile\":\"icon.png\"}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Zips every file under source, each entry under prefix ("" for none). */
    public static File zip(File source, File zipFile, String prefix) throws Exception {
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addToZip(out, source, prefix);
        }
        return zipFile;
    }

    /**
     * Recurses into folders, extending the prefix by each folder name; folders get no entries of
     * their own. With prefix "top/", pdf/p1.pdf becomes entry top/pdf/p1.pdf.
     */
    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    /**
     * Each call makes a new, uniquely named folder in the system temp location.
     */
    public static File tempDir(String name) throws Exception {
        return Files.createTempDirectory(name).toFile();
    }
}
