/*
 * Exercises the book-reader plugin calls against two fixture books, one topic-style and one
 * generic, written into the app's books storage folder. A @Before step launches the harness, asks
 * it for the storage path and installs both books there, so every test starts from the same
 * content. The tests cover table-of-contents paging by parent id, content in full and cached form,
 * search through stored query hits and full text, images and PDFs returned as base64 data URLs,
 * in-place topic updates and rejection of unknown folders or ids.
 */
package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBookReaderJobsTest {
    /**
     * The form in which any returned PNG is expected: the fixture bytes base64-encoded without
     * line breaks behind the data URL prefix.
     */
    private static final String PNG_DATA_URL = "data:image/png;base64," + Base64.encodeToString(Fixtures.PNG, Base64.NO_WRAP);
    private AppHarness app;
    private File root;

    @Before
    public void installBooks() throws Exception {
        app = AppHarness.launch();
        root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        Fixtures.book(new File(root, "UpToDate"), "utd", "uptodate2");
        Fixtures.book(new File(root, "Generic"), "gen", "generic");
    }

    /**
     * Options are passed as alternating keys and values, and the items array is pulled out of the
     * resolved call's data.
     */
    private JSONArray items(String method, Object... options) throws Exception {
        return data(app.books(method, options)).getJSONArray("items");
    }

    private JSONArray results(String method, String folderName, JSONObject query) throws Exception {
        return data(app.books(method, "folderName", folderName, "query", query)).getJSONArray("results");
    }

    @Test
    public void tocContentAbstractsAndCache() throws Exception {
        // Parent id 0 lists the top-level entries: the first has children, the second is a leaf.
        JSONArray top = items("loadLocalToc", "folderName", "UpToDate", "parentTocId", 0);
        assertEquals(2, top.length());
        assertEquals("Cardiology", top.getJSONObject(0).getString("title"));
        assertTrue(top.getJSONObject(0).getBoolean("hasChildren"));
        assertFalse(top.getJSONObject(1).getBoolean("hasChildren"));
        JSONArray children = items("getGenericBookToc", "folderName", "Generic", "parentTocId", 1);
        // contentId comes back as a string even though the tree is queried by a numeric parent id.
        assertEquals("101", children.getJSONObject(0).getString("contentId"));

        // topicId is accepted both as a number here and as a string in the next call.
        JSONObject full = data(app.books("getLocalBookContent", "folderName", "UpToDate", "topicId", 101, "mode", "full"));
        assertEquals("Heart failure", full.getString("title"));
        // Cache mode writes the same HTML to a file and returns only its name, which
        // readOfflineContentCache then reads back.
        String cacheFile = data(app.books("getLocalBookContent", "folderName", "UpToDate", "topicId", "101", "mode", "cache")).getString("cacheFile");
        assertEquals(full.getString("html"), data(app.books("readOfflineContentCache", "cacheFile", cacheFile)).getString("html"));
        // A second read of the same cache file is expected to reject.
        rejection(app.books("readOfflineContentCache", "cacheFile", cacheFile));
        // A name that climbs out of the cache folder must be refused.
        rejection(app.books("readOfflineContentCache", "cacheFile", "../shared_prefs/x.xml"));

        assertEquals("Pneumonia", data(app.books("getGenericBookContent", "folderName", "Generic", "contentId", "102")).getString("title"));
        assertEquals("<p>Trial abstract</p>", items("getLocalBookAbstracts", "folderName", "UpToDate", "topicId", "101").getJSONObject(0).getString("html"));

        // The outline of content 101 lists its headings; the second is a level-2 heading with the
        // anchor id tx.
        JSONArray outline = items("getGenericBookOutline", "folderName", "Generic", "contentId", "101");
        assertEquals(2, outline.length());
        assertEquals(2, outline.getJSONObject(1).getInt("level"));
        assertEquals("tx", outline.getJSONObject(1).getString("id"));
        assertEquals("Treatment options", outline.getJSONObject(1).getString("title"));
    }

    @Test
    public void topicAndFullTextSearches() throws Exception {
        JSONArray byTitle = results("searchLocalBook", "UpToDate", new JSONObject().put("text", "heart").put("isTitleSearch", true));
        assertEquals(101, byTitle.getJSONObject(0).getInt("contentId"));
        JSONArray bySuggestion = results("searchLocalBook", "UpToDate", new JSONObject().put("text", "pneumonia").put("queryId", "2"));
        assertEquals("Pneumonia", bySuggestion.getJSONObject(0).getString("title"));
        // Stored hits with an empty entry keep their order; an empty list falls back to the title search.
        Fixtures.exec(new File(root, "UpToDate/search.db"), "INSERT INTO query_topic VALUES (3, '102,,101'), (4, '')");
        // With hits 102, empty, 101, the results come back as 102 first and 101 second.
        JSONArray gappedHits = results("searchLocalBook", "UpToDate", new JSONObject().put("text", "x").put("queryId", "3"));
        assertEquals(102, gappedHits.getJSONObject(0).getInt("contentId"));
        assertEquals(101, gappedHits.getJSONObject(1).getInt("contentId"));
        // The text heart is found by title because query 4 has no stored hits.
        JSONArray noHits = results("searchLocalBook", "UpToDate", new JSONObject().put("text", "heart").put("queryId", "4"));
        assertEquals("Heart failure", noHits.getJSONObject(0).getString("title"));
        // The graphic content type searches graphics, so the hit is the g1 graphic id rather than
        // a topic number.
        JSONArray graphics = results("searchLocalBook", "UpToDate", new JSONObject().put("text", "heart failure").put("contentType", "graphic"));
        assertEquals("g1", graphics.getJSONObject(0).getString("contentId"));

        // Suggestions for a prefix come back as word entries.
        JSONArray suggestions = items("loadLocalSuggestions", "folderName", "UpToDate", "query", "heart");
        assertEquals("heart failure", suggestions.getJSONObject(0).getString("word"));

        // Full-text search finds treatment in two entries and wraps the matched word in b tags
        // inside the snippet.
        JSONArray fullText = results("searchGenericBook", "Generic", new JSONObject().put("text", "treatment"));
        assertEquals(2, fullText.length());
        assertTrue(fullText.getJSONObject(0).getString("snippet").contains("<b>treatment</b>"));
    }

    @Test
    public void mediaComeBackAsDataUrls() throws Exception {
        // An unknown id is left out instead of failing the call, so two ids give one image.
        JSONArray images = items("loadGenericBookImages", "folderName", "Generic", "imageIds", new JSONArray().put("img1").put("missing"));
        assertEquals(1, images.length());
        assertEquals(PNG_DATA_URL, images.getJSONObject(0).getString("dataUrl"));
        // Thumbnails carry the graphic's title along with its data URL.
        JSONObject thumb = items("loadGenericBookThumbs", "folderName", "Generic", "imageIds", new JSONArray().put("g1")).getJSONObject(0);
        assertEquals("Heart failure algorithm", thumb.getString("title"));
        assertEquals(PNG_DATA_URL, thumb.getString("dataUrl"));

        String pdf = data(app.books("loadGenericBookPdf", "folderName", "Generic", "pdfId", "p1")).getString("dataUrl");
        // The PDF data URL, stripped of its prefix and decoded, must give back the fixture's file
        // content.
        assertEquals("%PDF-1.4 test", new String(Base64.decode(pdf.substring("data:application/pdf;base64,".length()), Base64.DEFAULT)));

        // Without iconFile the folder's icon.png is found; naming a missing file resolves with ok
        // false instead of rejecting.
        JSONObject icon = data(app.books("resolveLocalBookIcon", "folderName", "Generic"));
        assertEquals("icon.png", icon.getString("fileName"));
        assertEquals(PNG_DATA_URL, icon.getString("dataUrl"));
        assertFalse(data(app.books("resolveLocalBookIcon", "folderName", "Generic", "iconFile", "none.png")).getBoolean("ok"));
    }

    @Test
    public void updatedTopicIsReadBack() throws Exception {
        String png = Base64.encodeToString(Fixtures.PNG, Base64.NO_WRAP);
        // The update carries a new title and HTML for topic 101 plus one image and one thumbnail,
        // each as base64.
        JSONObject update = new JSONObject()
            .put("folderName", "UpToDate")
            .put("content", new JSONObject().put("id", "101").put("title", "Heart failure (2026)").put("html", "<p>Updated</p>"))
            .put("images", new JSONArray().put(new JSONObject().put("id", "img2").put("mime", "image/png").put("data", png)))
            .put("thumbs", new JSONArray().put(new JSONObject().put("id", "g2").put("text", "New chart").put("mime", "image/png").put("data", png)));
        assertTrue(data(app.call("MivitorBooks", "updateLocalTopic", update)).getBoolean("ok"));

        // The update is read back through the ordinary read calls, which shows that it reached the
        // book's stores.
        JSONObject topic = data(app.books("getLocalBookContent", "folderName", "UpToDate", "topicId", "101"));
        assertEquals("Heart failure (2026)", topic.getString("title"));
        assertEquals("<p>Updated</p>", topic.getString("html"));
        assertEquals(PNG_DATA_URL, items("loadGenericBookImages", "folderName", "UpToDate", "imageIds", new JSONArray().put("img2")).getJSONObject(0).getString("dataUrl"));
        assertEquals("New chart", items("loadGenericBookThumbs", "folderName", "UpToDate", "imageIds", new JSONArray().put("g2")).getJSONObject(0).getString("title"));
    }

    @Test
    public void missingBookIsRejected() throws Exception {
        // The rejection for a missing folder names the toc.db file.
        assertTrue(rejection(app.books("loadLocalToc", "folderName", "Nowhere")).contains("toc.db"));
        rejection(app.books("getLocalBookContent", "folderName", "Nowhere", "topicId", "1"));
        // An existing book with an unknown content id also rejects.
        rejection(app.books("getGenericBookContent", "folderName", "Generic", "contentId", "999"));
    }
}
