package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BooksStorageJobsTest {

    @Test
    public void storageRootFollowsLocationCustomPathTreeAndReset() throws Exception {
        AppHarness app = AppHarness.launch();
        JSONObject initial = data(app.books("getBooksStoragePath"));
        assertEquals(initial.getString("defaultPath"), initial.getString("path"));
        assertFalse(initial.getBoolean("isCustom"));
        assertEquals("external-0", initial.getString("activeLocationId"));

        JSONArray locations = data(app.books("listBooksStorageLocations")).getJSONArray("locations");
        assertEquals("internal", locations.getJSONObject(0).getString("id"));
        assertTrue(locations.getJSONObject(0).getBoolean("available"));
        String internalPath = locations.getJSONObject(0).getString("path");

        assertEquals(internalPath, data(app.books("setBooksStorageLocation", "locationId", "internal")).getString("path"));
        assertEquals("internal", data(app.books("getBooksStoragePath")).getString("activeLocationId"));
        assertEquals("storage-location-unavailable", rejection(app.books("setBooksStorageLocation", "locationId", "external-9")));

        assertEquals("empty-path", rejection(app.books("setBooksStoragePath", "path", " ")));
        File custom = new File(Fixtures.tempDir("custom"), "books");
        data(app.books("setBooksStoragePath", "path", custom.getAbsolutePath()));
        JSONObject customState = data(app.books("getBooksStoragePath"));
        assertEquals(custom.getAbsolutePath(), customState.getString("path"));
        assertEquals("custom", customState.getString("activeLocationId"));
        assertTrue(custom.isDirectory());

        assertEquals("invalid-tree-uri", rejection(app.books("setBooksStorageTreeUri", "uri", "file:///sdcard/Books")));
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ABooks";
        data(app.books("setBooksStorageTreeUri", "uri", tree));
        JSONObject treeState = data(app.books("getBooksStoragePath"));
        assertEquals(tree, treeState.getString("path"));
        assertTrue(treeState.getBoolean("usesSafTree"));

        assertFalse(data(app.books("resetBooksStoragePath")).getBoolean("isCustom"));
        JSONObject reset = data(app.books("getBooksStoragePath"));
        assertFalse(reset.getBoolean("usesSafTree"));
        assertEquals(internalPath, reset.getString("path"));
    }

    @Test
    public void foldersArePickedThroughTheSystemPicker() throws Exception {
        AppHarness app = AppHarness.launch();
        ShadowActivity activity = shadowOf(app.activity);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMivitor");

        String cancelled = app.post("MivitorBooks", "pickBooksStoragePath", null);
        app.settle();
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        activity.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(data(app.await(cancelled)).getBoolean("cancelled"));

        String chosen = app.post("MivitorBooks", "pickBooksStoragePath", null);
        app.settle();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject picked = data(app.await(chosen));
        assertEquals(tree.toString(), picked.getString("path"));
        assertTrue(data(app.books("getBooksStoragePath")).getBoolean("usesSafTree"));

        String legacy = app.post("MivitorBooks", "pickLegacyBooksDirectory", null);
        app.settle();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), data(app.await(legacy)).getString("path"));
    }

    @Test
    public void offlineStateAndSpaceCheck() throws Exception {
        AppHarness app = AppHarness.launch();
        assertFalse(data(app.books("isBookOffline", "folderName", "Cardio Book")).getBoolean("ready"));
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        Fixtures.book(new File(root, "Cardio_Book"), "cardio", "generic");
        assertTrue(data(app.books("isBookOffline", "folderName", "Cardio Book")).getBoolean("ready"));

        JSONObject fits = data(app.books("checkStorageForOfflinePackage", "zipBytes", 1000, "folderBytes", 2000));
        assertTrue(fits.getBoolean("ok"));
        assertEquals(3000, fits.getLong("requiredBytes"));
        JSONObject tooBig = data(app.books("checkStorageForOfflinePackage", "requiredBytes", Long.MAX_VALUE / 4));
        assertFalse(tooBig.getBoolean("ok"));
        assertTrue(tooBig.getString("message").startsWith("فضای ذخیره‌سازی کافی نیست"));
    }

    @Test
    public void legacyBooksAreScannedAndLinked() throws Exception {
        AppHarness app = AppHarness.launch();
        File legacy = Fixtures.tempDir("legacy");
        File complete = Fixtures.book(new File(legacy, "UpToDate"), "utd", "uptodate2");
        File incomplete = Fixtures.book(new File(legacy, "Partial"), "partial", "uptodate2");
        new File(incomplete, "search.db").delete();

        JSONArray folders = data(app.books("scanLegacyBooksDirectory", "rootPath", legacy.getAbsolutePath())).getJSONArray("folders");
        assertEquals(1, folders.length());
        assertEquals("UpToDate", folders.getJSONObject(0).getString("folderName"));
        assertEquals("uptodate2", folders.getJSONObject(0).getString("packageHint"));

        String defaultPath = data(app.books("getBooksStoragePath")).getString("defaultPath");
        JSONArray paths = data(app.books("getDefaultLegacyScanPaths")).getJSONArray("paths");
        assertEquals(defaultPath, paths.getString(0));

        // An earlier link under that name points at a folder that is no longer a book: the link goes, the folder stays.
        File earlier = Fixtures.tempDir("earlier");
        Files.write(new File(earlier, "notes.txt").toPath(), new byte[] { 1 });
        new File(defaultPath).mkdirs();
        Files.createSymbolicLink(new File(defaultPath, "Up_To_Date").toPath(), earlier.toPath());
        JSONObject linked = data(app.books("linkLegacyBookFolder", "sourcePath", complete.getAbsolutePath(), "folderName", "Up To Date"));
        assertTrue(linked.getBoolean("ok"));
        assertEquals(new File(defaultPath, "Up_To_Date").getAbsolutePath(), linked.getString("linkedPath"));
        assertTrue(data(app.books("isBookOffline", "folderName", "Up_To_Date")).getBoolean("ready"));
        assertTrue(new File(earlier, "notes.txt").isFile());
    }
}
