/*
 * Serves a book package stored as separate SQLite files in one folder under the books root,
 * answering each request as a JSONObject. Read paths go through read(), which checks the file,
 * opens it read-only, runs one query lambda and closes it; items() wraps each result under a
 * single key such as items or results. Topic-book search is delegated to AndroidUptodate2Search,
 * generic full-text search runs on fts.db, and images, thumbnails, PDFs and icons come back as
 * base64 data URLs. updateLocalTopic is the write path, upserting rows in read-write transactions
 * through write().
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads offline book packages (toc.db, content.db, abstracts.db, images.db, thumbs.db, fts.db,
 * search.db, pdf/ and the icon) from the book's folder under the books root.
 */
final class AndroidLocalBookReader {
    /**
     * Captures the level (group 1), the opening tag's attributes (group 2) and the inner HTML
     * (group 3). The backreference makes the closing tag match the level, DOTALL lets a heading
     * span lines, and the lazy .*? stops at the first matching close. For example, <h2 id="a">Dose
     * <i>x</i></h2> yields 2, ' id="a"' and 'Dose <i>x</i>'.
     */
    private static final Pattern HEADING = Pattern.compile(
        "<h([1-6])\\b([^>]*)>(.*?)</h\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The value of the first id attribute in the attribute text, in double or single quotes, as
     * group 1.
     */
    private static final Pattern ID_ATTRIBUTE = Pattern.compile("\\bid\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final int DEFAULT_SEARCH_LIMIT = 50;

    /**
     * Query callback for read(). It may throw, so SQL and JSON errors reach the caller after the
     * database has been closed.
     */
    private interface DbAction<T> {
        T run(SQLiteDatabase db) throws Exception;
    }

    private AndroidLocalBookReader() {}

    /**
     * Resolves a file inside the book folder and throws with the folder and file name when it is
     * missing or is a directory. Every reader and writer checks its file this way.
     */
    private static File bookFile(Context context, String folderName, String name) {
        File file = new File(BooksStorageHelper.resolveBookDirectory(context, folderName), name);
        if (!file.isFile()) {
            throw new IllegalStateException("Offline book file not found: " + folderName + "/" + name);
        }
        return file;
    }

    /**
     * Closes the database in finally even when the action throws, so the action must return fully
     * built JSON that no longer needs the open handle.
     */
    private static <T> T read(Context context, String folderName, String dbName, DbAction<T> action) throws Exception {
        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(bookFile(context, folderName, dbName));
        try {
            return action.run(db);
        } finally {
            db.close();
        }
    }

    private static JSONObject items(String key, Object value) throws Exception {
        JSONObject response = new JSONObject();
        response.put(key, value);
        return response;
    }

    static String dataUrl(String mimeType, String base64) {
        return "data:" + mimeType + ";base64," + base64;
    }

    /**
     * Lists the direct children of one TOC node, ordered by sort_order and then id. The EXISTS
     * subquery tells callers which rows have children without a further query.
     */
    static JSONObject loadLocalToc(Context context, String folderName, int parentTocId) throws Exception {
        List<JSONObject> rows = read(context, folderName, "toc.db", db -> AndroidSqliteUtil.queryAll(
            db,
            "SELECT id, parent_id AS parentId, title, content_id AS contentId, "
                + "EXISTS(SELECT 1 FROM toc c WHERE c.parent_id = t.id) AS hasChildren "
                + "FROM toc t WHERE parent_id = ? ORDER BY sort_order, id",
            new String[] { String.valueOf(parentTocId) }));
        // EXISTS comes back as 0 or 1; it is turned into a JSON boolean, e.g. 1 becomes true.
        for (JSONObject row : rows) {
            row.put("hasChildren", row.optInt("hasChildren") > 0);
        }
        return items("items", AndroidSqliteUtil.toJsonArray(rows));
    }

    /**
     * Delegates unchanged to loadLocalToc.
     */
    static JSONObject getGenericBookToc(Context context, String folderName, int parentTocId) throws Exception {
        return loadLocalToc(context, folderName, parentTocId);
    }

    /**
     * Throws when the id has no row, so a returned object always comes from the id, title, html
     * query.
     */
    static JSONObject getGenericBookContent(Context context, String folderName, String contentId) throws Exception {
        JSONObject content = read(context, folderName, "content.db", db -> AndroidSqliteUtil.queryOne(
            db, "SELECT id, title, html FROM content WHERE id = ?", new String[] { contentId }));
        if (content == null) {
            throw new IllegalStateException("Content not found: " + contentId);
        }
        return content;
    }

    /** Mode "full" answers the content inline; "cache" writes it to a cache file and answers its name. */
    static JSONObject getLocalBookContent(Context context, String folderName, String topicId, String mode) throws Exception {
        // Any mode other than "cache", including null, returns the row inline. Cache mode writes
        // the JSON to a file in the app cache directory and answers only its name, which
        // readOfflineContentCache later consumes.
        JSONObject content = getGenericBookContent(context, folderName, topicId);
        if (!"cache".equals(mode)) {
            return content;
        }
        // A random UUID in each name keeps concurrent requests from overwriting each other's file.
        String name = "offline-content-" + UUID.randomUUID() + ".json";
        Files.write(new File(context.getCacheDir(), name).toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        return items("cacheFile", name);
    }

    /** Reads a content cache file once, then deletes it. */
    static JSONObject readOfflineContentCache(Context context, String cacheFile) throws Exception {
        // Only a bare file name is accepted; null, blank or any name with a path separator is
        // rejected before the file system is touched.
        String name = cacheFile == null ? "" : cacheFile.trim();
        if (name.isEmpty() || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid content cache file.");
        }
        File file = new File(context.getCacheDir(), name);
        if (!file.isFile()) {
            throw new IllegalStateException("Content cache file not found.");
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Deleted after reading, so a second call with the same name fails as not found.
        file.delete();
        return new JSONObject(text);
    }

    static JSONObject getLocalBookAbstracts(Context context, String folderName, String topicId) throws Exception {
        // Abstracts for one topic in insertion (rowid) order, under items.
        return items("items", read(context, folderName, "abstracts.db", db -> AndroidSqliteUtil.toJsonArray(
            AndroidSqliteUtil.queryAll(db, "SELECT id, html FROM abstracts WHERE topic_id = ? ORDER BY rowid", new String[] { topicId }))));
    }

    /** The content's h1-h6 headings in order, as {level, id, title}. */
    static JSONObject getGenericBookOutline(Context context, String folderName, String contentId) throws Exception {
        // Headings are found by regex over the raw html, using an empty string when the column is
        // absent.
        Matcher heading = HEADING.matcher(getGenericBookContent(context, folderName, contentId).optString("html", ""));
        JSONArray outline = new JSONArray();
        while (heading.find()) {
            Matcher id = ID_ATTRIBUTE.matcher(heading.group(2));
            JSONObject item = new JSONObject();
            item.put("level", Integer.parseInt(heading.group(1)));
            // Headings without an id attribute are kept, with an empty id.
            item.put("id", id.find() ? id.group(1) : "");
            // The title is the inner HTML with tags stripped and whitespace runs collapsed, e.g.
            // 'Dose <i>x</i>\n  adults' becomes 'Dose x adults'.
            item.put("title", heading.group(3).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim());
            outline.put(item);
        }
        return items("items", outline);
    }

    /**
     * Topic-book search through AndroidUptodate2Search: by title, by suggestion id, or graphics
     * (contentType "graphic" or keyword "G") from thumbs.db.
     */
    static JSONObject searchLocalBook(Context context, String folderName, JSONObject query) throws Exception {
        // Missing fields default to empty text and queryId, and keyword "X".
        String text = query.optString("text", "");
        String queryId = query.optString("queryId", "");
        String keyword = query.optString("keyword", "X");
        String contentType = query.optString("contentType", "");
        JSONArray results;
        // Graphic searches need both databases at once: the nested read keeps search.db open while
        // thumbs.db is opened, and they close in reverse order.
        if ("graphic".equalsIgnoreCase(contentType) || "G".equalsIgnoreCase(keyword)) {
            results = read(context, folderName, "search.db", searchDb -> read(context, folderName, "thumbs.db",
                thumbsDb -> AndroidUptodate2Search.searchGraphics(searchDb, thumbsDb, text, queryId)));
        } else {
            // isTitleSearch defaults to false when absent.
            results = read(context, folderName, "search.db", db -> AndroidUptodate2Search.searchLocalBook(
                db, text, queryId, query.optBoolean("isTitleSearch", false), keyword, contentType));
        }
        return items("results", results);
    }

    static JSONObject loadLocalSuggestions(Context context, String folderName, String query) throws Exception {
        // Suggestions for the typed query from search.db, under items.
        return items("items", read(context, folderName, "search.db", db -> AndroidUptodate2Search.loadLocalSuggestions(db, query)));
    }

    /** Full-text search over the fts table. */
    static JSONObject searchGenericBook(Context context, String folderName, JSONObject query) throws Exception {
        String text = query.optString("text", "").trim();
        // Blank text returns an empty result without opening fts.db.
        if (text.isEmpty()) {
            return items("results", new JSONArray());
        }
        // Defaults to 50 when the query omits it; SQLite treats a negative LIMIT as no limit.
        int limit = query.optInt("limit", DEFAULT_SEARCH_LIMIT);
        // The text is passed to MATCH unchanged, so FTS query syntax in it applies. snippet()
        // wraps hits in <b> tags and marks cut points with an ellipsis.
        return items("results", read(context, folderName, "fts.db", db -> AndroidSqliteUtil.toJsonArray(AndroidSqliteUtil.queryAll(
            db,
            "SELECT content_id AS contentId, title, snippet(fts, '<b>', '</b>', '…') AS snippet FROM fts WHERE fts MATCH ? LIMIT ?",
            new String[] { text, String.valueOf(limit) }))));
    }

    static JSONObject loadGenericBookImages(Context context, String folderName, JSONArray imageIds) throws Exception {
        // Full-size images by id, each with its data placed in a data URL.
        return items("items", read(context, folderName, "images.db", db -> dataUrlRows(db, "SELECT id, mime, data FROM images WHERE id = ?", imageIds)));
    }

    static JSONObject loadGenericBookThumbs(Context context, String folderName, JSONArray imageIds) throws Exception {
        // Thumbnails also carry their text column, renamed to title.
        return items("items", read(context, folderName, "thumbs.db", db -> dataUrlRows(db, "SELECT id, text AS title, mime, data FROM thumbs WHERE id = ?", imageIds)));
    }

    /** One row per id found, its blob turned into {@code dataUrl}. */
    private static JSONArray dataUrlRows(SQLiteDatabase db, String sql, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        // Ids are looked up one query at a time in the given order. Ids with no row are skipped,
        // so the result can be shorter than the input and does not mark which ids were missing.
        for (int index = 0; index < ids.length(); index++) {
            JSONObject row = AndroidSqliteUtil.queryOne(db, sql, new String[] { ids.optString(index) });
            if (row == null) {
                continue;
            }
            // The data value goes into the URL as it comes from the row, and a missing mime falls
            // back to image/png. The raw data field is then removed so each image is carried only
            // once.
            row.put("dataUrl", dataUrl(row.optString("mime", "image/png"), row.optString("data", "")));
            row.remove("data");
            out.put(row);
        }
        return out;
    }

    static JSONObject loadGenericBookPdf(Context context, String folderName, String pdfId) throws Exception {
        // Uses the same bare-name rule as the cache file; the id maps to pdf/<id>.pdf, e.g. "a1"
        // reads pdf/a1.pdf.
        String name = pdfId == null ? "" : pdfId.trim();
        if (name.isEmpty() || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid pdf id.");
        }
        byte[] pdf = Files.readAllBytes(bookFile(context, folderName, "pdf/" + name + ".pdf").toPath());
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        return items("dataUrl", dataUrl("application/pdf", Base64.encodeToString(pdf, Base64.NO_WRAP)));
    }

    /** The given icon file, else the one info.json names, as a data URL. */
    static JSONObject resolveLocalBookIcon(Context context, String folderName, String iconFile) throws Exception {
        File folder = BooksStorageHelper.resolveBookDirectory(context, folderName);
        // An explicit icon name takes precedence; otherwise the name comes from info.json's
        // iconFile, and a missing info.json gives an empty name.
        String name = iconFile == null ? "" : iconFile.trim();
        if (name.isEmpty()) {
            JSONObject info = LegacyBooksHelper.readBookInfoJson(folder);
            name = info == null ? "" : info.optString("iconFile", "");
        }
        File icon = new File(folder, name);
        JSONObject response = new JSONObject();
        // Unlike the other readers, a missing or invalid icon is reported as {ok:false, error}
        // rather than thrown.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !icon.isFile()) {
            response.put("ok", false);
            response.put("error", "icon-not-found");
            return response;
        }
        // The MIME type is chosen from the extension, case-insensitively. Anything other than
        // .png, .webp or .svg, such as .gif, is labelled image/jpeg.
        String lower = name.toLowerCase(Locale.US);
        String mimeType = lower.endsWith(".png") ? "image/png"
            : lower.endsWith(".webp") ? "image/webp"
            : lower.endsWith(".svg") ? "image/svg+xml"
            : "image/jpeg";
        response.put("ok", true);
        response.put("fileName", name);
        response.put("dataUrl", dataUrl(mimeType, Base64.encodeToString(Files.readAllBytes(icon.toPath()), Base64.NO_WRAP)));
        return response;
    }

    /** Upserts the given content row, images and thumbs (base64 {@code data}). */
    static JSONObject updateLocalTopic(Context context, String folderName, JSONObject payload) throws Exception {
        // Without a content object content.db is not touched. Content, images and thumbs are
        // written in separate transactions, so a failure in a later step leaves earlier writes in
        // place.
        JSONObject content = payload.optJSONObject("content");
        if (content != null) {
            write(context, folderName, "content.db", "INSERT OR REPLACE INTO content (id, title, html) VALUES (?, ?, ?)",
                new JSONArray().put(content), new String[] { "id", "title", "html" });
        }
        JSONArray images = payload.optJSONArray("images");
        JSONArray thumbs = payload.optJSONArray("thumbs");
        write(context, folderName, "images.db", "INSERT OR REPLACE INTO images (id, mime, data) VALUES (?, ?, ?)",
            images, new String[] { "id", "mime", "data" });
        write(context, folderName, "thumbs.db", "INSERT OR REPLACE INTO thumbs (id, text, mime, data) VALUES (?, ?, ?, ?)",
            thumbs, new String[] { "id", "text", "mime", "data" });
        JSONObject response = new JSONObject();
        response.put("ok", true);
        // The counts echo the input array lengths, not the number of rows changed.
        response.put("contentId", content == null ? "" : content.optString("id"));
        response.put("images", images == null ? 0 : images.length());
        response.put("thumbs", thumbs == null ? 0 : thumbs.length());
        return response;
    }

    /** Runs the statement once per row, binding the named fields; "data" is decoded from base64. */
    private static void write(Context context, String folderName, String dbName, String sql, JSONArray rows, String[] fields) {
        // Null or empty arrays return before the file is checked or opened, so a book without
        // thumbs.db can still take an update with no thumbs.
        if (rows == null || rows.length() == 0) {
            return;
        }
        // Opened read-write directly rather than through the read-only helper; bookFile still
        // requires the database file to exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
            bookFile(context, folderName, dbName).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // One transaction covers all rows: if any execSQL throws, endTransaction without
            // setTransactionSuccessful rolls every row back.
            db.beginTransaction();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                Object[] values = new Object[fields.length];
                for (int field = 0; field < fields.length; field++) {
                    // Absent fields bind as empty strings, while the data field is decoded from
                    // base64 so it is stored as a blob.
                    String value = row.optString(fields[field], "");
                    values[field] = "data".equals(fields[field]) ? Base64.decode(value, Base64.DEFAULT) : value;
                }
                db.execSQL(sql, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits or rolls back before the handle is closed.
            db.endTransaction();
            db.close();
        }
    }
}
