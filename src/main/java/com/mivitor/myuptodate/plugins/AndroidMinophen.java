/*
 * Looks up drug records in one SQLite file inside a package folder, and reports a missing database
 * or drug as an answer rather than an exception. getStatus reports whether the file exists and
 * counts its rows, search does a ranked name lookup, and drugDetail returns one full row. Each
 * method that queries opens the database read-only and closes it in finally. A null or blank
 * folder argument falls back to the default folder name.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;

/**
 * Answers offline drug-monograph requests from minophen_core.db in the package folder. Every
 * answer carries a "success" flag, with "error" when it is false.
 */
public final class AndroidMinophen {
    private static final String FOLDER_NAME = "Minophen";
    private static final String DB_FILE_NAME = "minophen_core.db";

    /** Prefix matches first, then names containing the query, shortest names first within each. */
    private static final String SEARCH_SQL =
        "SELECT id, name FROM drugs WHERE name LIKE ? "
            + "ORDER BY CASE WHEN name LIKE ? THEN 0 ELSE 1 END, length(name), name COLLATE NOCASE "
            + "LIMIT ?";

    private AndroidMinophen() {}

    private static File resolveDbFile(Context context, String folder) {
        // A null or blank folder uses the default; otherwise the trimmed name is used.
        String folderName = folder == null || folder.trim().isEmpty() ? FOLDER_NAME : folder.trim();
        return new File(BooksStorageHelper.resolveBookDirectory(context, folderName), DB_FILE_NAME);
    }

    public static JSONObject getStatus(Context context, String folder) throws Exception {
        File dbFile = resolveDbFile(context, folder);
        JSONObject status = new JSONObject();
        status.put("success", true);
        // A missing database is still success:true with available false, so callers can tell an
        // absent file from a failure.
        status.put("available", dbFile.isFile());
        status.put("path", dbFile.getAbsolutePath());
        if (dbFile.isFile()) {
            SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
            try {
                // drugCount is present only when the file exists.
                status.put("drugCount", AndroidSqliteUtil.queryOne(db, "SELECT COUNT(*) AS n FROM drugs", null).optLong("n"));
            } finally {
                db.close();
            }
        }
        return status;
    }

    public static JSONObject search(Context context, String rawQuery, String folder, int limit) throws Exception {
        String query = rawQuery == null ? "" : rawQuery.trim();
        JSONObject result = new JSONObject();
        result.put("success", true);
        // An empty query returns success with an empty list without checking for the database.
        if (query.isEmpty()) {
            result.put("drugs", new org.json.JSONArray());
            return result;
        }
        File dbFile = resolveDbFile(context, folder);
        if (!dbFile.isFile()) {
            return error("پایگاه داده مینوفن یافت نشد.");
        }
        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            result.put("drugs", AndroidSqliteUtil.toJsonArray(AndroidSqliteUtil.queryAll(
                db, SEARCH_SQL, new String[] { "%" + query + "%", query + "%", String.valueOf(Math.max(1, limit)) })));
            return result;
        } finally {
            db.close();
        }
    }

    /** Every column of the drug's row. */
    public static JSONObject drugDetail(Context context, long drugId, String folder) throws Exception {
        File dbFile = resolveDbFile(context, folder);
        if (!dbFile.isFile()) {
            return error("پایگاه داده مینوفن یافت نشد.");
        }
        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(dbFile);
        try {
            // SELECT * returns every column, so the drug object's keys follow the table's schema.
            JSONObject drug = AndroidSqliteUtil.queryOne(db, "SELECT * FROM drugs WHERE id = ?", new String[] { String.valueOf(drugId) });
            if (drug == null) {
                // An unknown id becomes an error answer, not an exception.
                return error("Drug not found.");
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("drug", drug);
            return result;
        } finally {
            db.close();
        }
    }

    private static JSONObject error(String message) throws Exception {
        // Builds the failure shape: success false plus a message.
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result;
    }
}
