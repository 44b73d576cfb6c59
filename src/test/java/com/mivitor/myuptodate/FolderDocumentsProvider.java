/*
 * A content provider that answers document queries from the real file system, one row per file,
 * for whichever columns the caller asks for. query serves either one document or a folder's
 * children, and the write methods do nothing.
 */
package com.mivitor.myuptodate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.util.List;

/**
 * Stands in for the device's documents provider behind a storage-access tree: each document id is
 * the absolute path of a real file, and queries answer the columns DocumentFile asks for. File
 * contents are served by the test through Robolectric's content resolver.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mivitor.myuptodate.test.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Rows follow the projection's column order, so callers get back exactly the columns they
     * named.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // tree/<tree id>/document/<document id>[/children]
        List<String> segments = uri.getPathSegments();
        // Segment 3 is the document id, which here is the file's absolute path; because the path
        // is encoded, it stays a single segment.
        File document = new File(segments.get(3));
        MatrixCursor cursor = new MatrixCursor(projection);
        // A fifth segment marks a children query, which is answered with one row per entry of the
        // folder.
        if (segments.size() > 4) {
            for (File child : document.listFiles()) {
                addRow(cursor, projection, child);
            }
        } else {
            addRow(cursor, projection, document);
        }
        return cursor;
    }

    /**
     * Fills columns from the file itself, and any column this provider does not know gets null.
     * Folders report the directory MIME type and every file a generic binary one.
     */
    private static void addRow(MatrixCursor cursor, String[] projection, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID: row.add(file.getAbsolutePath()); break;
                case Document.COLUMN_DISPLAY_NAME: row.add(file.getName()); break;
                case Document.COLUMN_MIME_TYPE: row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"); break;
                case Document.COLUMN_LAST_MODIFIED: row.add(file.lastModified()); break;
                case Document.COLUMN_SIZE: row.add(file.length()); break;
                default: row.add(null);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
