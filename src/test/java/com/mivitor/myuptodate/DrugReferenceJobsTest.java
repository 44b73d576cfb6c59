/*
 * Checks three drug reference features through the books bridge, each against databases the test
 * builds under the reported storage root. They are a drug list searched by name, a generic engine
 * that runs SQL and file operations inside its own folder, and an interaction database copied from
 * a storage-access tree. Each test gets a fresh app and root from launch. All engine operations go
 * through one bridge method that takes an action argument.
 */
package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrugReferenceJobsTest {
    /**
     * Reset before every test by launch, so no state passes between tests.
     */
    private AppHarness app;
    private File root;

    @Before
    public void launch() throws Exception {
        app = AppHarness.launch();
        root = new File(data(app.books("getBooksStoragePath")).getString("path"));
    }

    private JSONObject micromedex(String action, Object... options) throws Exception {
        // Sends every engine call through one bridge method, with the action as its first option
        // pair.
        return app.books("invokeMicromedexNative", withAction(action, options));
    }

    /**
     * Prepends the action pair to the option pairs: withAction("queryAll", "sql", "SELECT 1")
     * gives action, queryAll, sql, SELECT 1.
     */
    private static Object[] withAction(String action, Object... options) {
        Object[] all = new Object[options.length + 2];
        all[0] = "action";
        all[1] = action;
        System.arraycopy(options, 0, all, 2, options.length);
        return all;
    }

    @Test
    public void minophenStatusSearchAndDetail() throws Exception {
        // With no database yet, status reports unavailable and search answers with success false
        // rather than a rejection.
        assertFalse(data(app.books("getMinophenStatus")).getBoolean("available"));
        assertFalse(data(app.books("searchMinophen", "query", "para")).getBoolean("success"));

        File folder = new File(root, "Minophen");
        Fixtures.createSchema(folder, "/schema/minophen.sql");
        File db = new File(folder, "minophen_core.db");
        // Four rows whose names differ in where, if anywhere, they contain pra.
        Fixtures.exec(db, "INSERT INTO drugs VALUES (1, 'Paracetamol', 'Analgesic'), (2, 'Metoclopramide', 'Antiemetic'), "
            + "(3, 'Pramipexole', 'Dopamine agonist'), (4, 'Paroxetine', 'SSRI')");

        JSONObject status = data(app.books("getMinophenStatus"));
        assertTrue(status.getBoolean("available"));
        assertEquals(4, status.getInt("drugCount"));

        // Only Pramipexole and Metoclopramide contain pra. The expected order puts the name that
        // starts with the query before the one that only contains it.
        JSONArray drugs = data(app.books("searchMinophen", "query", "pra", "limit", 2)).getJSONArray("drugs");
        assertEquals(2, drugs.length());
        assertEquals("Pramipexole", drugs.getJSONObject(0).getString("name"));
        assertEquals("Metoclopramide", drugs.getJSONObject(1).getString("name"));

        JSONObject detail = data(app.books("getMinophenDrug", "drugId", 1)).getJSONObject("drug");
        assertEquals("Analgesic", detail.getString("monograph"));
        // An unknown id resolves with success false, while id 0 is refused by validation with its
        // own error message; both arrive as data, not as rejections.
        assertFalse(data(app.books("getMinophenDrug", "drugId", 99)).getBoolean("success"));
        assertEquals("Invalid drugId.", data(app.books("getMinophenDrug", "drugId", 0)).getString("error"));
    }

    @Test
    public void micromedexEngineAnswersBridgeOperations() throws Exception {
        // A blank action counts as missing.
        assertEquals("Micromedex action is required.", rejection(micromedex(" ")));
        // Queries are rejected until the database file exists.
        assertTrue(rejection(micromedex("queryAll", "sql", "SELECT 1")).contains("Missing local database"));

        File db = new File(root, "Micromedex/drugref_m.db");
        Fixtures.exec(db, "CREATE TABLE drug (id INTEGER PRIMARY KEY, name TEXT)");
        Fixtures.exec(db, "INSERT INTO drug VALUES (1, 'Warfarin'), (2, 'Heparin')");

        assertEquals(2, data(micromedex("queryAll", "sql", "SELECT * FROM drug ORDER BY id")).getJSONArray("rows").length());
        // Values from args are bound to the ? placeholders in order.
        JSONArray one = data(micromedex("queryAll", "sql", "SELECT name FROM drug WHERE id = ?", "args", new JSONArray().put(2))).getJSONArray("rows");
        assertEquals("Heparin", one.getJSONObject(0).getString("name"));
        assertEquals("Warfarin", data(micromedex("queryOne", "sql", "SELECT name FROM drug WHERE id = 1")).getJSONObject("row").getString("name"));

        // exec writes through the same database, and the new row is read back to prove the write.
        data(micromedex("exec", "sql", "INSERT INTO drug VALUES (?, ?)", "args", new JSONArray().put(3).put("Apixaban")));
        assertEquals("Apixaban", data(micromedex("queryOne", "sql", "SELECT name FROM drug WHERE id = ?", "args", new JSONArray().put(3)))
            .getJSONObject("row").getString("name"));

        assertFalse(data(micromedex("fileExists", "path", "notes/a.txt")).getBoolean("exists"));
        // Non-ASCII text checks that content is written and read back with the same character
        // encoding.
        data(micromedex("writeFile", "path", "notes/a.txt", "content", "سلام"));
        assertEquals("سلام", data(micromedex("readFile", "path", "notes/a.txt")).getString("content"));
        assertTrue(data(micromedex("fileExists", "path", "notes/a.txt")).getBoolean("exists"));
        // Paths are taken relative to the engine's folder; here nested directories are created in
        // one call.
        data(micromedex("mkdirs", "path", "cache/deep"));
        assertTrue(new File(root, "Micromedex/cache/deep").isDirectory());

        assertTrue(rejection(micromedex("dropEverything")).contains("Unknown Micromedex action"));
        // A path that climbs out of the folder with .. must be rejected.
        rejection(micromedex("readFile", "path", "../escape.txt"));
    }

    @Test
    public void interactionDatabaseIsCopiedWholeFromTheStorageTree() throws Exception {
        File tree = Fixtures.tempDir("tree");
        File db = new File(tree, "Lexicomp_Drug_Interactions_202606/interact.db");
        Fixtures.exec(db, "CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, brand_id INTEGER)");
        byte[] bytes = Files.readAllBytes(db.toPath());
        // The provider stands in for the tree's document provider. Its document ids are absolute
        // file paths, so the tree uri is built from the folder's path.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, tree.getAbsolutePath());
        data(app.books("setBooksStorageTreeUri", "uri", treeUri.toString()));

        // The first read of the tree document breaks off halfway; the next one is whole.
        AtomicInteger reads = new AtomicInteger();
        // Fails on its first read, so the sequence ends in an IOException right after half the
        // bytes.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(
            DocumentsContract.buildDocumentUriUsingTree(treeUri, db.getAbsolutePath()),
            () -> reads.getAndIncrement() == 0
                ? new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2), broken)
                : new ByteArrayInputStream(bytes));
        // The first status call meets the broken copy and must be rejected. The second reads the
        // whole file, and the copy at the returned path must match it byte for byte, so nothing of
        // the broken half survives.
        rejection(app.books("getDrugInteractionStatus"));
        JSONObject status = data(app.books("getDrugInteractionStatus"));
        assertTrue(status.getBoolean("available"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(status.getString("path")).toPath()));
    }
}
