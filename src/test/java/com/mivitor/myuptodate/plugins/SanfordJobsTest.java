/*
 * Installs a packaged guide built from a SQL schema fixture and checks browsing, search and page
 * serving through the books plugin and the WebView's request interception. sanfordZip fills the
 * database with documents, an announcement and stored assets, puts it in a single top folder and
 * zips it; the test unzips it through the plugin and waits for the extracted progress event. serve
 * builds a resource request and hands it to the WebViewClient the app installed, so page, asset
 * and tool URLs resolve as they would for the WebView. The local asset server is also hit over
 * real HTTP.
 */
package com.mivitor.myuptodate.plugins;

import static com.mivitor.myuptodate.AppHarness.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.mivitor.myuptodate.AppHarness;
import com.mivitor.myuptodate.Fixtures;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SanfordJobsTest {
    /**
     * A custom-scheme tool link with a query string, expected to map onto ASSET_BASE with its path
     * and query kept.
     */
    private static final String TOOL_URL =
        "sanford-asset://bundle/com.sanfordguide.amt/sg-one-tools/dosing-tables/index.html?table=vanco";
    private static final String ASSET_BASE = "https://localhost/_mivitor_sanford/asset/com.sanfordguide.amt/";

    private static File sanfordZip(File zipFile) throws Exception {
        File folder = Fixtures.tempDir("sanford");
        Fixtures.createSchema(folder, "/schema/sanford.sql");
        File db = new File(folder, "sanford_perfect_production.db");
        // One home entry with two children: a page whose image uses the custom asset scheme, and a
        // tool with empty HTML and a link.
        Fixtures.exec(db, "INSERT INTO documents VALUES "
            + "('home-1', NULL, 'Antibacterial drugs', '<p>Home</p>', NULL, 1), "
            + "('doc-1', 'home-1', 'Penicillin', '<html><head></head><body><p>Penicillin G dosing</p>"
            + "<img src=\"sanford-asset://bundle/com.sanfordguide.amt/img/pen.png\"></body></html>', NULL, 1), "
            + "('tool-1', 'home-1', 'Vancomycin dosing', '', '" + TOOL_URL + "', 2)");
        Fixtures.exec(db, "INSERT INTO announcements VALUES (1, 'New edition', '<p>2026</p>', '2026-06-01')");
        // Assets are stored as blobs keyed by package-relative path; the script one targets
        // _parent so that its patching can be seen.
        Fixtures.exec(db, "INSERT INTO app_assets VALUES (?, ?), (?, ?), (?, ?)",
            "com.sanfordguide.amt/sg-one-tools/dosing-tables/index.html",
            "<html><head></head><body><div class=\"sgdt-wrapper\" data-identifier=\"x\"></div></body></html>".getBytes(StandardCharsets.UTF_8),
            "com.sanfordguide.amt/img/pen.png", Fixtures.PNG,
            "com.sanfordguide.amt/sg-one-tools/saga/saga.js", "nav({target:\"_parent\"})".getBytes(StandardCharsets.UTF_8));
        // The database sits inside one top folder, and after extraction it is expected at the
        // storage root instead of under that folder.
        File top = new File(Fixtures.tempDir("zip-root"), "Sanford_Guide_Antimicrobial_202606");
        top.mkdirs();
        java.nio.file.Files.copy(db.toPath(), new File(top, db.getName()).toPath());
        return Fixtures.zip(top.getParentFile(), zipFile, "");
    }

    private static WebResourceResponse serve(AppHarness app, String url) {
        // A GET for the URL that is not a main-frame request, has no redirect or gesture and
        // carries no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(app.webView).getWebViewClient().shouldInterceptRequest(app.webView, request);
    }

    private static byte[] body(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static JSONObject result(AppHarness app, String method, Object... options) throws Exception {
        JSONObject answer = data(app.books(method, options));
        // The answer's text becomes the failure message, so a failed call shows what the plugin
        // returned.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer;
    }

    @Test
    public void installedGuideIsBrowsedAndServed() throws Exception {
        AppHarness app = AppHarness.launch();
        app.listen("MivitorBooks", "downloadProgress");
        // Before anything is installed the guide reports itself unavailable.
        assertFalse(result(app, "getSanfordGuideStatus").getJSONObject("result").getBoolean("available"));

        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        sanfordZip(new File(root, "_downloads/sg.zip"));
        // unzipFile works on the archive in _downloads named by downloadId; the extracted phase
        // event marks completion.
        data(app.books("unzipFile", "downloadId", "sg", "folderName", "Sanford_Guide_Antimicrobial"));
        app.awaitEvent("downloadProgress", "phase", "extracted");
        assertTrue(new File(root, "sanford_perfect_production.db").isFile());

        JSONObject status = result(app, "getSanfordGuideStatus").getJSONObject("result");
        assertTrue(status.getBoolean("available"));
        // All three documents are counted, the home entry included.
        assertEquals(3, status.getInt("documentCount"));
        assertEquals("home-1", result(app, "getSanfordHomeScreen").getJSONArray("result").getJSONObject(0).getString("uuid"));
        assertEquals("New edition", result(app, "getSanfordAnnouncements").getJSONArray("result").getJSONObject(0).getString("title"));
        JSONArray children = result(app, "getSanfordNavigation", "uuid", "home-1").getJSONArray("result");
        assertEquals("doc-1", children.getJSONObject(0).getString("uuid"));
        assertEquals("tool-1", children.getJSONObject(1).getString("uuid"));
        assertEquals("Penicillin", result(app, "searchSanfordContent", "query", "penicillin G").getJSONArray("result").getJSONObject(0).getString("title"));

        // A rendered page comes back as a localhost frame URL keyed by uuid, to be fetched through
        // the interceptor.
        String frameUrl = result(app, "getSanfordRenderedContent", "uuid", "doc-1").getJSONObject("result").getString("documentFrameUrl");
        assertEquals("https://localhost/_mivitor_sanford/page/doc-1.html", frameUrl);
        String page = new String(body(serve(app, frameUrl).getData()), StandardCharsets.UTF_8);
        assertTrue(page.contains("Penicillin G dosing"));
        // The custom-scheme image link inside the page is rewritten onto the https asset base.
        assertTrue(page.contains(ASSET_BASE + "img/pen.png"));
        assertArrayEquals(Fixtures.PNG, body(serve(app, ASSET_BASE + "img/pen.png").getData()));
        // The same asset is also served under the loopback host by its package path.
        assertArrayEquals(Fixtures.PNG, body(serve(app, "http://127.0.0.1/com.sanfordguide.amt/img/pen.png").getData()));
        // A tool file asked for without the package prefix is patched as with it.
        String sagaJs = new String(body(serve(app, "http://127.0.0.1/sg-one-tools/saga/saga.js").getData()), StandardCharsets.UTF_8);
        // _parent in the tool script is rewritten to _self.
        assertEquals("nav({target:\"_self\"})", sagaJs);

        String toolFrame = result(app, "getSanfordRenderedContent", "uuid", "tool-1").getJSONObject("result").getString("toolFrameUrl");
        assertEquals(ASSET_BASE + "sg-one-tools/dosing-tables/index.html?table=vanco", toolFrame);
        String tool = new String(body(serve(app, toolFrame).getData()), StandardCharsets.UTF_8);
        // The table value from the query replaces the wrapper's data-identifier of x.
        assertTrue(tool.contains("data-identifier=\"vanco\""));

        assertEquals("https://localhost/_mivitor_sanford/asset/com.sanfordguide.amt", data(app.books("getSanfordAssetBaseUrl")).getString("baseUrl"));
        assertEquals(toolFrame, data(app.books("resolveSanfordToolUrl", "url", TOOL_URL)).getString("url"));
        // HTML registered under a key gets its own URL that the interceptor serves.
        String noteUrl = data(app.books("registerSanfordDocumentFrame", "key", "note", "html", "<p>My note</p>")).getString("url");
        assertTrue(new String(body(serve(app, noteUrl).getData()), StandardCharsets.UTF_8).contains("My note"));
        assertTrue(data(app.books("fetchSanfordToolHtml", "url", TOOL_URL)).getString("html").contains("data-identifier=\"vanco\""));

        // The asset server answers real HTTP at its base URL with the PNG bytes and an image/png
        // type.
        HttpURLConnection connection = (HttpURLConnection) new URL(SanfordLocalAssetServer.getBaseUrl() + "com.sanfordguide.amt/img/pen.png").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        assertArrayEquals(Fixtures.PNG, body(connection.getInputStream()));
    }
}
