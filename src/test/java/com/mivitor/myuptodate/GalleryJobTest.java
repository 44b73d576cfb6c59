package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

    /** Stands in for the device's media store: each inserted row is a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Cache folder holding one file per inserted row.
         */
        private File folder;
        /**
         * Ids start at 1 and grow by one with each insert, so every row gets its own file.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            folder = new File(getContext().getCacheDir(), "media");
            // Succeeds when the folder was just created or already exists.
            return folder.mkdirs() || folder.isDirectory();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; the new uri only carries the next id.
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The uri's last segment, the row id, names the file; MODE_CREATE lets the first write
            // open a file that does not exist yet.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row updated, so any update the app makes looks successful.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void imageIsSavedAndReadableFromItsUri() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AppHarness app = AppHarness.launch();
        // Empty base64 data is refused with this message.
        assertEquals("Image data is missing.", rejection(app.books("saveImageToGallery", "base64", "")));

        JSONObject saved = data(app.books("saveImageToGallery",
            "base64", Base64.encodeToString(Fixtures.PNG, Base64.NO_WRAP), "filename", "chart.png", "mimeType", "image/png"));
        assertTrue(saved.getBoolean("ok"));
        // The reported path is the relative gallery folder plus the filename, not a file system
        // path.
        assertEquals("Pictures/Mivitor/chart.png", saved.getString("path"));
        // Reading back through the returned uri proves the bytes reached the row's file.
        try (InputStream in = app.activity.getContentResolver().openInputStream(Uri.parse(saved.getString("uri")))) {
            assertArrayEquals(Fixtures.PNG, in.readAllBytes());
        }
    }
}
