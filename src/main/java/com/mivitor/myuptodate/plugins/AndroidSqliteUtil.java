package com.mivitor.myuptodate.plugins;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only SQLite access for the offline readers; rows come back as MicromedexBridge builds them
 * (column name to value, blobs as base64).
 */
final class AndroidSqliteUtil {

    private AndroidSqliteUtil() {}

    static SQLiteDatabase openReadOnly(File dbFile) {
        return SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** First row of the query, or null when there is none. */
    static JSONObject queryOne(SQLiteDatabase db, String sql, String[] args) {
        return MicromedexBridge.queryOneRow(db, sql, args);
    }

    static List<JSONObject> queryAll(SQLiteDatabase db, String sql, String[] args) {
        return MicromedexBridge.queryRows(db, sql, args);
    }

    static JSONArray toJsonArray(List<JSONObject> rows) {
        return MicromedexBridge.rowsToJsonArray(rows);
    }
}
