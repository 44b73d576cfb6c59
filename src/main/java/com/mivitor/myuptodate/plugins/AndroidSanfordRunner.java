/*
 * Answers the guide's read-only requests from one SQLite database under the writable file root.
 * invoke checks the file, opens it read-only once per call and closes it in finally. The asset
 * action returns its own response shape; every other action goes through run and is wrapped as
 * {success:true, result}. An unknown action or a missing document throws, and without the database
 * only status answers, with available false.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Answers the Sanford guide's actions (status, home, announcements, navigation, search, content,
 * asset) from sanford_perfect_production.db in the books root, as {@code {success, result}}.
 */
final class AndroidSanfordRunner {
    /**
     * Shared select list for document rows. COALESCE turns a NULL parent and tool URL into empty
     * strings, so top-level rows report parentUuid "".
     */
    private static final String DOCUMENT_COLUMNS = "uuid, COALESCE(parent_uuid, '') AS parentUuid, title, COALESCE(tool_url, '') AS toolUrl";

    private AndroidSanfordRunner() {}

    static JSONObject invoke(Context context, String action, JSONObject payload) throws Exception {
        File dbFile = SanfordAssetStore.resolveDbFile(BooksStorageHelper.resolveWritableFileRoot(context));
        JSONObject response = new JSONObject();
        if (!dbFile.isFile()) {
            // Without the database every action except status throws, so callers see it as a
            // failure.
            if (!"status".equals(action)) {
                throw new IllegalStateException("Sanford guide is not installed.");
            }
            response.put("success", true);
            response.put("result", new JSONObject().put("available", false));
            return response;
        }
        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            // asset returns before the result wrapper because it builds its own success, mimeType
            // and data fields.
            if ("asset".equals(action)) {
                return readAsset(db, payload.optString("assetPath", ""));
            }
            response.put("success", true);
            response.put("result", run(db, dbFile, action, payload));
            return response;
        } finally {
            db.close();
        }
    }

    private static Object run(SQLiteDatabase db, File dbFile, String action, JSONObject payload) throws Exception {
        switch (action) {
            case "status":
                return new JSONObject()
                    .put("available", true)
                    .put("path", dbFile.getAbsolutePath())
                    .put("documentCount", AndroidSqliteUtil.queryOne(db, "SELECT COUNT(*) AS n FROM documents", null).optLong("n"));
            // home and navigation differ only in the parent: the top level uses the empty parent.
            case "home":
                return children(db, "");
            case "navigation":
                return children(db, payload.optString("uuid", ""));
            case "announcements":
                // Newest first by published, with ties broken by the higher id.
                return AndroidSqliteUtil.toJsonArray(AndroidSqliteUtil.queryAll(
                    db, "SELECT id, title, html, published FROM announcements ORDER BY published DESC, id DESC", null));
            case "search":
                // Title matches rank before body-only matches, then titles sort alphabetically,
                // capped at 100 rows. A blank query binds '%%', which matches every row whose
                // title or html is non-null.
                String query = payload.optString("query", "").trim();
                return AndroidSqliteUtil.toJsonArray(AndroidSqliteUtil.queryAll(
                    db,
                    "SELECT " + DOCUMENT_COLUMNS + " FROM documents WHERE title LIKE ? OR html LIKE ? "
                        + "ORDER BY CASE WHEN title LIKE ? THEN 0 ELSE 1 END, title LIMIT 100",
                    new String[] { "%" + query + "%", "%" + query + "%", "%" + query + "%" }));
            case "content":
                // Missing html and tool_url become empty strings, and an unknown uuid throws
                // rather than returning null.
                JSONObject document = AndroidSqliteUtil.queryOne(
                    db, "SELECT uuid, title, COALESCE(html, '') AS html, COALESCE(tool_url, '') AS toolUrl FROM documents WHERE uuid = ?",
                    new String[] { payload.optString("uuid", "") });
                if (document == null) {
                    throw new IllegalStateException("Sanford document not found.");
                }
                return document;
            default:
                throw new IllegalArgumentException("Unknown Sanford action: " + action);
        }
    }

    /** Documents under a parent ("" for the top level), in their sort order. */
    private static Object children(SQLiteDatabase db, String parentUuid) {
        // COALESCE on parent_uuid lets "" select rows whose parent is NULL as well as those whose
        // parent is empty.
        return AndroidSqliteUtil.toJsonArray(AndroidSqliteUtil.queryAll(
            db,
            "SELECT " + DOCUMENT_COLUMNS + " FROM documents WHERE COALESCE(parent_uuid, '') = ? ORDER BY sort_order, title",
            new String[] { parentUuid }));
    }

    /** {@code {success, mimeType, encoding (utf8|base64), data}} for an app_assets file. */
    private static JSONObject readAsset(SQLiteDatabase db, String assetPath) throws Exception {
        // typeof() records whether file_content is stored as a blob or as text, so the bytes can
        // be rebuilt accordingly below.
        JSONObject row = AndroidSqliteUtil.queryOne(
            db, "SELECT typeof(file_content) AS kind, file_content FROM app_assets WHERE file_path = ?", new String[] { assetPath });
        JSONObject response = new JSONObject();
        // A missing row and a NULL column both give success:false instead of throwing.
        if (row == null || row.isNull("file_content")) {
            response.put("success", false);
            response.put("error", "Sanford asset not found.");
            return response;
        }
        // The MIME type comes from the path's extension, not from the stored data.
        String mimeType = SanfordLoopbackInterceptor.guessMimeTypeForPath(assetPath);
        boolean text = SanfordAssetStore.isTextLikeMime(mimeType);
        String content = row.optString("file_content", "");
        // For a blob the row value is decoded from base64; for text it is encoded as UTF-8. Either
        // way, bytes holds the file's bytes.
        byte[] bytes = "blob".equals(row.optString("kind"))
            ? Base64.decode(content, Base64.DEFAULT)
            : content.getBytes(StandardCharsets.UTF_8);
        response.put("success", true);
        response.put("mimeType", mimeType);
        // Text-like types go back as a UTF-8 string and all others as single-line base64, with
        // encoding telling the caller which one was used.
        response.put("encoding", text ? "utf8" : "base64");
        response.put("data", text ? new String(bytes, StandardCharsets.UTF_8) : Base64.encodeToString(bytes, Base64.NO_WRAP));
        return response;
    }
}
