/*
 * Gives JavaScript run through Rhino plain file and SQLite access by absolute path. Reads go
 * through a per-thread pool of read-only handles keyed by the exact path string:
 * getReadonlyDatabase reuses an open handle, and handles stay open between queries until
 * endReadonlySession (also called by beginReadonlySession) closes and clears this thread's pool.
 * exec instead opens its own read-write handle per call, creating the file and parent folders,
 * then closes it. Query arguments arrive as Rhino arrays, JSONArrays, Java arrays or single values
 * and become strings. Each result row becomes a JSON object keyed by column name, with blobs as
 * unwrapped Base64.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Local SQLite and file access for Micromedex databases on disk, callable from Rhino scripts.
 */
public final class MicromedexBridge {
	private final Context appContext;

	public MicromedexBridge(Context context) {
		// Holding the application context keeps a shorter-lived context from being retained for
		// the bridge's lifetime.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Static, so all bridge instances on one thread share one pool. Keys are the untrimmed path,
	 * so " /a.db" and "/a.db" get separate handles.
	 */
	private static final ThreadLocal<Map<String, SQLiteDatabase>> READONLY_SESSION = new ReadonlySessionThreadLocal(() -> new HashMap<>());

	/** Starts a fresh read-only session by closing any handles left open on this thread. */
	public void beginReadonlySession() {
		endReadonlySession();
		// initialValue() already created an empty map for this thread
	}

	/** Closes pooled read-only handles for this thread. */
	public void endReadonlySession() {
		// get() creates an empty map on first use, so a call before any query just clears nothing.
		Map<String, SQLiteDatabase> m = READONLY_SESSION.get();
		for (SQLiteDatabase db : m.values()) {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		// Closed handles are dropped too, so the next query on that path opens afresh.
		m.clear();
	}

	/**
	 * @param absolutePath file path
	 * @return true if the path is an existing regular file
	 */
	public boolean fileExists(String absolutePath) {
		// Blank paths and directories both report false.
		if (absolutePath == null || absolutePath.trim().isEmpty()) {
			return false;
		}
		File f = new File(absolutePath.trim());
		return f.isFile();
	}

	/** Create directory tree if missing. */
	public void mkdirs(String absolutePath) {
		if (absolutePath == null || absolutePath.trim().isEmpty()) {
			return;
		}
		File d = new File(absolutePath.trim());
		if (!d.exists()) {
			//noinspection ResultOfMethodCallIgnored
			d.mkdirs();
		}
	}

	public String readFileUtf8(String absolutePath) throws Exception {
		// A null path becomes the text "null" instead of throwing a NullPointerException.
		File f = new File(String.valueOf(absolutePath).trim());
		if (!f.isFile()) {
			throw new IllegalStateException("Missing file: " + f.getAbsolutePath());
		}
		// The buffer is sized from the file length and must be filled by one read; a short read
		// throws.
		byte[] data = new byte[(int) f.length()];
		try (FileInputStream in = new FileInputStream(f)) {
			int n = in.read(data);
			if (n != data.length) {
				throw new IOException("Could not read file.");
			}
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces any existing content (append false) after creating missing parent folders; null
	 * content is written as the text "null".
	 */
	public void writeFileUtf8(String absolutePath, String content) throws Exception {
		File f = new File(String.valueOf(absolutePath).trim());
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			//noinspection ResultOfMethodCallIgnored
			parent.mkdirs();
		}
		byte[] bytes = String.valueOf(content).getBytes(StandardCharsets.UTF_8);
		try (FileOutputStream out = new FileOutputStream(f, false)) {
			out.write(bytes);
		}
	}

	/**
	 * @param argsJson optional SQL arguments: a JS array, JSON array, Java array or a single value
	 * @return JSON array string of row objects (column name → value / base64 for blobs)
	 */
	public String queryAll(String absolutePath, String sql, Object argsJson) throws Exception {
		// The pooled handle stays open after the query for reuse on this thread.
		SQLiteDatabase db = getReadonlyDatabase(String.valueOf(absolutePath));
		String[] args = toSqlArgs(argsJson);
		List<JSONObject> rows = queryRows(db, String.valueOf(sql), args);
		return rowsToJsonArray(rows).toString();
	}

	/**
	 * @return first row as JSON object string, or empty string if no row
	 */
	public String queryOne(String absolutePath, String sql, Object argsJson) throws Exception {
		SQLiteDatabase db = getReadonlyDatabase(String.valueOf(absolutePath));
		String[] args = toSqlArgs(argsJson);
		JSONObject row = queryOneRow(db, String.valueOf(sql), args);
		// Callers tell "no row" apart by the empty string, never "{}" or "null".
		return row == null ? "" : row.toString();
	}

	/**
	 * Runs a single SQL statement on the database opened read-write, creating it if necessary.
	 */
	public void exec(String absolutePath, String sql, Object argsJson) throws Exception {
		// Each statement gets a fresh read-write handle, closed even when execSQL throws; a pooled
		// read-only handle on the same path stays open alongside it.
		SQLiteDatabase db = openWritableDatabase(String.valueOf(absolutePath));
		try {
			db.execSQL(String.valueOf(sql), toSqlArgs(argsJson));
		} finally {
			db.close();
		}
	}

	private SQLiteDatabase getReadonlyDatabase(String absolutePath) {
		Map<String, SQLiteDatabase> m = READONLY_SESSION.get();
		SQLiteDatabase db = m.get(absolutePath);
		// A handle closed elsewhere is replaced instead of returned.
		if (db != null && db.isOpen()) {
			return db;
		}
		db = openDatabase(absolutePath);
		m.put(absolutePath, db);
		return db;
	}

	private SQLiteDatabase openDatabase(String absolutePath) {
		File f = new File(absolutePath.trim());
		// Read-only opening never creates a file, so a missing path fails here with the path in
		// the message.
		if (!f.isFile()) {
			throw new IllegalStateException("Missing local database: " + absolutePath);
		}
		return SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private SQLiteDatabase openWritableDatabase(String absolutePath) {
		File f = new File(absolutePath.trim());
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			//noinspection ResultOfMethodCallIgnored
			parent.mkdirs();
		}
		return SQLiteDatabase.openDatabase(
			f.getAbsolutePath(),
			null,
			SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
		);
	}

	/**
	 * null and Undefined (a script omitting the argument) give no arguments. Rhino arrays,
	 * JSONArrays and Java arrays convert element by element, and anything else becomes one
	 * argument, so a script number 42 gives ["42"].
	 */
	private static String[] toSqlArgs(Object argsJson) {
		if (argsJson == null || argsJson == Undefined.instance) {
			return new String[0];
		}
		if (argsJson instanceof NativeArray) {
			return nativeArrayToArgs((NativeArray) argsJson);
		}
		if (argsJson instanceof JSONArray) {
			return jsonArrayToArgs((JSONArray) argsJson);
		}
		if (argsJson instanceof Object[]) {
			return objectArrayToArgs((Object[]) argsJson);
		}
		return new String[] { org.mozilla.javascript.Context.toString(argsJson) };
	}

	private static String[] nativeArrayToArgs(NativeArray na) {
		long len = na.getLength();
		String[] out = new String[(int) len];
		// Elements are read by index and stringified with JavaScript rules; a Java null stays
		// null.
		for (int i = 0; i < len; i++) {
			Object v = na.get(i, na);
			out[i] = v == null ? null : org.mozilla.javascript.Context.toString(v);
		}
		return out;
	}

	private static String[] jsonArrayToArgs(JSONArray a) {
		String[] out = new String[a.length()];
		for (int i = 0; i < a.length(); i++) {
			Object v = a.opt(i);
			// Missing entries and JSONObject.NULL both become null; other values use
			// String.valueOf, so 3.5 gives "3.5".
			out[i] = v == null || v == JSONObject.NULL ? null : String.valueOf(v);
		}
		return out;
	}

	private static String[] objectArrayToArgs(Object[] objs) {
		String[] out = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			Object v = objs[i];
			out[i] = v == null ? null : org.mozilla.javascript.Context.toString(v);
		}
		return out;
	}

	/**
	 * Reads every row into memory before returning; try-with-resources closes the cursor even when
	 * a row fails.
	 */
	static List<JSONObject> queryRows(SQLiteDatabase db, String sql, String[] args) {
		List<JSONObject> out = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				out.add(cursorToJson(c));
			}
		}
		return out;
	}

	/**
	 * Only the first row is converted, and the rest are never read.
	 */
	static JSONObject queryOneRow(SQLiteDatabase db, String sql, String[] args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			if (c.moveToFirst()) {
				return cursorToJson(c);
			}
		}
		return null;
	}

	static JSONArray rowsToJsonArray(List<JSONObject> rows) {
		JSONArray arr = new JSONArray();
		for (JSONObject o : rows) {
			arr.put(o);
		}
		return arr;
	}

	/**
	 * Maps each column of the current row by its SQLite storage type. Duplicate column names, as
	 * from an unaliased join, overwrite one another, so the last column wins.
	 */
	private static JSONObject cursorToJson(Cursor c) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				int type = c.getType(i);
				switch (type) {
					case Cursor.FIELD_TYPE_INTEGER:
						obj.put(name, c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						obj.put(name, c.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						obj.put(name, c.getString(i));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						byte[] b = c.getBlob(i);
						// NO_WRAP keeps the Base64 text on one line, without line breaks inserted
						// every 76 characters.
						obj.put(name, Base64.encodeToString(b, Base64.NO_WRAP));
						break;
					case Cursor.FIELD_TYPE_NULL:
					default:
						// SQL NULL and any unrecognised type map to JSONObject.NULL, which
						// serializes as null.
						obj.put(name, JSONObject.NULL);
						break;
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return obj;
	}
}
