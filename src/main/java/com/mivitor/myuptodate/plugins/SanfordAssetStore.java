/*
 * Serves tool assets (HTML, scripts, styles and data) from a package folder and patches the text
 * so the tools run from a local HTTP origin inside a frame. readAsset asks AndroidSanfordRunner
 * first and falls back to the app_assets table of a SQLite file found under the package root. Both
 * paths send text payloads through postProcessTextAsset, which starts SanfordLocalAssetServer,
 * rewrites asset references, then applies exact-string script patches and injected script shims
 * chosen by the asset's path. bindContext must run before readAsset for the runner to be tried,
 * because the shared static appContext is the only context it uses. The remaining static helpers
 * turn tool URLs into asset paths, table ids and local URLs, and stamp calculator or dosing-table
 * identifiers into HTML.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads Sanford assets through the bundled runner, falling back to the SQLite {@code app_assets}
 * table, and rewrites served tool HTML/JS so it loads from the local HTTP origin.
 */
final class SanfordAssetStore {

    /**
     * Name of the SQLite file holding the app_assets table; resolveDbFile and promoteDbFromExtract
     * look for it directly under a folder, then one level down in two fixed subfolders.
     */
    private static final String DB_FILE_NAME = "sanford_perfect_production.db";
    /**
     * Root that asset paths are anchored under: normalizeAssetPath and the bundle reader prepend
     * it when it is missing, and the HTML rewriters build their bundle paths from it.
     */
    private static final String ASSET_PREFIX = "com.sanfordguide.amt/";

    /**
     * Set only by bindContext and read once into a local by readAssetViaSanfordBundle; volatile so
     * a context bound on one thread is seen by readers on others. While it is null, every read
     * goes straight to SQLite.
     */
    private static volatile Context appContext;

    private static final Pattern SANFORD_ASSET_URL =
            Pattern.compile("sanford-asset://[^/]+/(.+)", Pattern.CASE_INSENSITIVE);

    private SanfordAssetStore() {
    }

    /**
     * Keeps the application context rather than the caller's, so the static field does not hold an
     * Activity; a null argument leaves any earlier binding in place.
     */
    static void bindContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns null for a null root or a blank path. The runner result is post-processed here
     * because readAssetViaSanfordBundle returns raw bytes, while readAssetFromSqlite
     * post-processes its own result, so each path applies the text rewrites exactly once.
     */
    static AssetPayload readAsset(File packageRoot, String assetPath) {
        if (packageRoot == null || assetPath == null || assetPath.trim().isEmpty()) {
            return null;
        }

        AssetPayload fromBundle = readAssetViaSanfordBundle(packageRoot, assetPath);
        if (fromBundle != null) {
            return postProcessTextAsset(packageRoot, normalizeAssetPath(assetPath), fromBundle);
        }

        // Reached when no context is bound, or the runner reports failure, returns empty data or
        // throws.
        return readAssetFromSqlite(packageRoot, assetPath);
    }

    /**
     * Returns null on every kind of miss so that readAsset can fall back to the database.
     */
    private static AssetPayload readAssetViaSanfordBundle(File packageRoot, String assetPath) {
        Context ctx = appContext;
        if (ctx == null) {
            return null;
        }
        // Same normalization as normalizeAssetPath, done inline before the path goes into the
        // runner options.
        String path = assetPath.replace('\\', '/').trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.startsWith(ASSET_PREFIX)) {
            path = ASSET_PREFIX + path;
        }
        try {
            JSONObject options = new JSONObject();
            options.put("folderName", "sanford");
            options.put("assetPath", path);
            // Only success, mimeType, encoding and data are read from the reply, with defaults of
            // false, application/octet-stream and utf8 when a field is absent.
            JSONObject response = AndroidSanfordRunner.invoke(ctx, "asset", options);
            if (!response.optBoolean("success", false)) {
                return null;
            }
            String mimeType = response.optString("mimeType", "application/octet-stream");
            String encoding = response.optString("encoding", "utf8");
            String data = response.optString("data", "");
            // An empty body counts as a miss, so the SQLite copy gets a chance.
            if (data.isEmpty()) {
                return null;
            }
            // Only an encoding of "base64" (any case) is decoded; any other value is taken as text
            // and encoded as UTF-8 bytes.
            byte[] bytes = "base64".equalsIgnoreCase(encoding)
                    ? Base64.decode(data, Base64.DEFAULT)
                    : data.getBytes(StandardCharsets.UTF_8);
            return new AssetPayload(bytes, mimeType);
        } catch (Exception exception) {
            return null;
        }
    }

    private static AssetPayload readAssetFromSqlite(File packageRoot, String assetPath) {
        File dbFile = resolveDbFile(packageRoot);
        // A missing or zero-length database file is treated as a miss before SQLite is touched.
        if (!dbFile.isFile() || dbFile.length() <= 0L) {
            return null;
        }

        // The lookup uses the prefixed form, so "x.html" is queried as ASSET_PREFIX + "x.html".
        String dbPath = normalizeAssetPath(assetPath);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // Opened read-only with the path as a bound parameter; the finally block closes the
            // cursor and then the database on every exit, including the early null returns.
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = database.rawQuery(
                    "SELECT file_content FROM app_assets WHERE file_path = ? LIMIT 1",
                    new String[]{dbPath});

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            // Column 0 is file_content; a NULL or empty blob counts as a miss.
            byte[] data = cursor.getBlob(0);
            if (data == null || data.length == 0) {
                return null;
            }

            // Only the bytes come from the row, so the type is taken from the file extension, and
            // that type also decides whether post-processing touches the text.
            String mimeType = guessMimeType(dbPath);
            AssetPayload payload = new AssetPayload(data, mimeType);
            return postProcessTextAsset(packageRoot, dbPath, payload);
        } catch (Exception exception) {
            // Any SQLite error, such as a missing table or an unreadable file, yields null.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Search order: the file directly under packageRoot, then each of the two named subfolders,
     * taking the first that exists and is non-empty. When none qualifies it still returns the
     * direct path, so callers must check isFile; a null root yields File(""), which is not a
     * regular file.
     */
    static File resolveDbFile(File packageRoot) {
        if (packageRoot == null) {
            return new File("");
        }

        File direct = new File(packageRoot, DB_FILE_NAME);
        if (direct.isFile() && direct.length() > 0L) {
            return direct;
        }

        for (String folderName : new String[]{
                "Sanford_Guide_Antimicrobial",
                "Sanford_Guide_Antimicrobial_202606"
        }) {
            File candidate = new File(new File(packageRoot, folderName), DB_FILE_NAME);
            if (candidate.isFile() && candidate.length() > 0L) {
                return candidate;
            }
        }

        return direct;
    }

    /**
     * Copies the database found in an extracted folder to destinationFolder/DB_FILE_NAME only when
     * the destination is missing or empty, so an existing non-empty copy is never overwritten.
     * REPLACE_EXISTING is still needed, because an empty destination file would otherwise make
     * Files.copy throw.
     */
    static void promoteDbFromExtract(File destinationFolder, File sourceFolder) {
        if (destinationFolder == null || sourceFolder == null) {
            return;
        }

        File source = locateSanfordDbInExtract(sourceFolder);
        if (source == null) {
            return;
        }

        File destination = new File(destinationFolder, DB_FILE_NAME);
        if (destination.isFile() && destination.length() > 0L) {
            return;
        }

        try {
            Files.copy(
                    source.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Exception ignored) {
            // Best-effort copy; a cut-short copy would pass the size check above next time.
            destination.delete();
        }
    }

    /**
     * Same search order as resolveDbFile, but returns null instead of a fallback path so
     * promoteDbFromExtract can tell that there is nothing to copy.
     */
    private static File locateSanfordDbInExtract(File extractRoot) {
        File direct = new File(extractRoot, DB_FILE_NAME);
        if (direct.isFile() && direct.length() > 0L) {
            return direct;
        }
        for (String folderName : new String[]{
                "Sanford_Guide_Antimicrobial",
                "Sanford_Guide_Antimicrobial_202606"
        }) {
            File nested = new File(new File(extractRoot, folderName), DB_FILE_NAME);
            if (nested.isFile() && nested.length() > 0L) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Case-insensitive test for both words anywhere in the name, in any order; null and empty
     * names give false. Example: "My_Antimicrobial_SANFORD" gives true, "Sanford_Other" gives
     * false.
     */
    static boolean isSanfordPackageFolder(String folderName) {
        String normalized = String.valueOf(folderName == null ? "" : folderName).trim().toLowerCase(Locale.US);
        return normalized.contains("sanford") && normalized.contains("antimicrobial");
    }

    /**
     * Null or empty payloads and types that are not text-like come back as the same object. Text
     * is read and written as UTF-8, asset references are rewritten first, and the path-specific
     * patches then work on the result using the normalized asset path.
     */
    private static AssetPayload postProcessTextAsset(File packageRoot, String assetPath, AssetPayload payload) {
        if (payload == null || payload.data == null || payload.data.length == 0) {
            return payload;
        }

        if (!isTextLikeMime(payload.mimeType)) {
            return payload;
        }

        String text = new String(payload.data, StandardCharsets.UTF_8);
        text = rewriteSanfordAssetUrls(text, packageRoot);
        text = patchSanfordServedAssetText(assetPath, text);
        return new AssetPayload(text.getBytes(StandardCharsets.UTF_8), payload.mimeType);
    }

    /**
     * Dispatches on the lowercased path. The dosing-tables and calculators scripts get
     * exact-string patches and return at once; saga.js is patched and falls through, then returns
     * at the HTML gate because it does not end in .html. HTML in a tool folder gets per-tool
     * rewrites plus the generic target rewrite and iframe guard.
     */
    private static String patchSanfordServedAssetText(String assetPath, String text) {
        if (text == null || text.isEmpty() || assetPath == null) {
            return text;
        }
        String path = assetPath.toLowerCase(Locale.US).replace('\\', '/');
        if (path.contains("/sg-one-tools/saga/saga.js")) {
            text = patchSagaNavJs(text);
        }
        if (path.contains("/sg-one-tools/dosing-tables/dosing-tables-v4.js")) {
            text = patchDosingTablesV4Js(text);
            return text;
        }
        if (path.contains("/sg-one-tools/sg-one-calculators/sg-one-calculators.js")) {
            return patchCalculatorsJs(text);
        }

        // The gate tests the short folder names, while the per-tool blocks below require the
        // sg-one-tools prefix, so a page matching only the short name receives just the two
        // generic steps at the end.
        if (!(path.contains("/dosing-tables/") || path.contains("/saga/") || path.contains("/sg-one-calculators/"))
                || !(path.endsWith(".html") || path.endsWith(".htm"))) {
            return text;
        }
        // Script and link paths are made absolute before the interceptor is added; the interceptor
        // handles the "#sgdt:" hashes that patchDosingTablesV4Js makes the table script emit.
        if (path.contains("/sg-one-tools/dosing-tables/")) {
            text = rewriteDosingTableHtmlResourceUrls(text);
            text = injectDosingTableNavInterceptor(text);
        }
        if (path.contains("/sg-one-tools/saga/")) {
            text = rewriteSagaHtmlResourceUrls(text);
            text = injectSagaCrossOriginShim(text);
        }
        // Calculator pages also get the dosing nav interceptor, so their links are routed to the
        // parent in the same way as table links.
        if (path.contains("/sg-one-tools/sg-one-calculators/")) {
            text = rewriteCalculatorHtmlResourceUrls(text);
            text = injectCalculatorBootShim(text);
            text = injectDosingTableNavInterceptor(text);
        }
        // Applied to every page that passed the gate; the guard and each shim check for their own
        // script id, so processing a page twice does not inject them twice.
        text = rewriteSanfordToolHtmlTargets(text);
        text = injectSanfordToolIframeGuard(text);
        return text;
    }

    /**
     * Points calculator location lookups at the frame's own window, pins the link origin to
     * production and boots the calculators even when DOMContentLoaded has already fired.
     */
    private static String patchCalculatorsJs(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Each replace is a literal match against the bundled script; if the text differs, that
        // step changes nothing. These steps stop the script from reading the parent's location,
        // whose properties cannot be read when the parent frame is on another origin.
        text = text.replace(
                "this.location=window.frameElement?parent.location:window.location",
                "this.location=window.location");
        text = text.replace(
                "window.frameElement?parent.location:window.location",
                "window.location");
        text = text.replace(
                "(window.frameElement?parent:window).location",
                "window.location");
        text = text.replace(
                "getLinkOrigin(){return[\"staging\",\"local\"].some(t=>(window.frameElement?parent:window).location.host.includes(t))?\"https://web-staging.sanfordguide.com\":\"https://web.sanfordguide.com\"}",
                "getLinkOrigin(){return\"https://web.sanfordguide.com\"}");
        // Matches the getLinkOrigin body as it reads after the generic rewrite above, so the
        // method now always returns the production origin instead of choosing one by host name.
        text = text.replace(
                "getLinkOrigin(){return[\"staging\",\"local\"].some(t=>window.location.host.includes(t))?\"https://web-staging.sanfordguide.com\":\"https://web.sanfordguide.com\"}",
                "getLinkOrigin(){return\"https://web.sanfordguide.com\"}");
        // The original boot waits for DOMContentLoaded, which does not fire again if the script
        // runs after parsing has finished. The replacement boots at once unless readyState is
        // still "loading". The constructor call and the trailing text are kept character for
        // character so the surrounding bundle still parses.
        text = text.replace(
                "return window.addEventListener(\"DOMContentLoaded\",t=>{window.sgOneCalculators=[...document.querySelectorAll(\".sg1c-wrapper\")].map(t=>new at({element:t,calculator:t.getAttribute(\"data-identifier\"),link_host:t.getAttribute(\"data-link-host\"),nav:t.getAttribute(\"data-nav\"),header_display:t.getAttribute(\"data-header-display\")}))}),e=e.default}()})",
                "return (function(){function boot(){window.sgOneCalculators=[...document.querySelectorAll(\".sg1c-wrapper\")].map(t=>new at({element:t,calculator:t.getAttribute(\"data-identifier\"),link_host:t.getAttribute(\"data-link-host\"),nav:t.getAttribute(\"data-nav\"),header_display:t.getAttribute(\"data-header-display\")}))}if(document.readyState===\"loading\"){window.addEventListener(\"DOMContentLoaded\",boot)}else{boot()}})(),e=e.default}()})");
        return text;
    }

    /** Uses the frame's own location and turns table links into {@code #sgdt:} hashes for the nav interceptor. */
    private static String patchDosingTablesV4Js(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Rewrites the frame-or-parent lookup into a function applied to window; the next step
        // searches for exactly this output, so the two must stay in this order and match each
        // other.
        text = text.replace(
                "(window.frameElement?parent:window).location",
                "(function(w){return w.location})(window)");
        // The host-based choice between staging and production origins becomes an empty string
        // literal.
        text = text.replace(
                "([\"staging\",\"local\"].some(t=>(function(w){return w.location})(window).host.includes(t))?\"https://web-staging.sanfordguide.com\":\"https://web.sanfordguide.com\")",
                "\"\"");
        // The new link builder returns a "#sgdt:" hash. Absolute http(s) URLs are cut to path,
        // query and hash, a leading slash is ensured, and the result is URI-encoded. Example:
        // "en/drug?x=1" becomes "#sgdt:%2Fen%2Fdrug%3Fx%3D1". Empty input gives "", and a parse
        // error gives "#".
        text = text.replace(
                "let d=t=>{let e=new URL(t,s)\nreturn i&&e.origin===s?(a&&t.startsWith(\"/\")&&(t=t.substring(1)),t):e.href}",
                "let d=t=>{if(!t)return\"\";try{var p=String(t);if(/^https?:\\/\\//i.test(p)){var u=new URL(p);p=u.pathname+(u.search||\"\")+(u.hash||\"\");}if(p.charAt(0)!==\"/\")p=\"/\"+p;return\"#sgdt:\"+encodeURIComponent(p);}catch(err){return\"#\";}}");
        // Same replacement for the variant where the two statements are separated by a space
        // instead of a newline.
        text = text.replace(
                "let d=t=>{let e=new URL(t,s) return i&&e.origin===s?(a&&t.startsWith(\"/\")&&(t=t.substring(1)),t):e.href}",
                "let d=t=>{if(!t)return\"\";try{var p=String(t);if(/^https?:\\/\\//i.test(p)){var u=new URL(p);p=u.pathname+(u.search||\"\")+(u.hash||\"\");}if(p.charAt(0)!==\"/\")p=\"/\"+p;return\"#sgdt:\"+encodeURIComponent(p);}catch(err){return\"#\";}}");
        return text;
    }

    /** Keeps Saga link targets in the current frame and builds root-relative hrefs for content paths. */
    private static String patchSagaNavJs(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Targets that would load into the parent or top window are switched to the current frame:
        // _parent in both quote styles and double-quoted _top.
        text = text.replace("target:\"_parent\"", "target:\"_self\"");
        text = text.replace("target:'_parent'", "target:'_self'");
        text = text.replace("target:\"_top\"", "target:\"_self\"");
        // The replaced expression returns window.parent only when the page is framed and reading
        // the parent's location.hash succeeds, which fails for a cross-origin parent; otherwise it
        // returns window itself.
        text = text.replace(
                "(this.inIframe()?window.parent:window)",
                "(function(w){try{if(w.self!==w.top){var _h=w.parent.location.hash;return w.parent}}catch(e){}return w})(window)");
        // In the new href(), file: pages keep the last segment plus ".html". Otherwise a leading
        // slash is ensured, paths starting with /resolveuid/ or /en/ are returned root-relative,
        // and the rest get this.host, minus any trailing slash, in front. Example: "en/abc" gives
        // "/en/abc"; "tools/x" with host "H/" gives "H/tools/x".
        text = text.replace(
                "href(e){return\"file:\"===window.location.protocol?e.split(\"/\").pop()+\".html\":`${this.host}/${e}`}",
                "href(e){if(\"file:\"===window.location.protocol)return e.split(\"/\").pop()+\".html\";var p=String(e||\"\");if(p.charAt(0)!==\"/\")p=\"/\"+p;if(/^\\/(resolveuid|en)\\//i.test(p))return p;return String(this.host||\"\").replace(/\\/$/,\"\")+p;}");
        return text;
    }

    private static String injectCalculatorBootShim(String html) {
        // The script id doubles as a marker, so a page is shimmed once.
        if (html == null || html.isEmpty() || html.contains("sg_calc_boot_shim")) {
            return html;
        }
        // In a frame whose parent location cannot be read, frameElement is redefined to return
        // null, so code choosing parent.location when framed uses window.location. boot() is then
        // polled every 25 ms; it builds one calculator per .sg1c-wrapper when none exist or a
        // wrapper still shows "Loading script", and polling stops on a true result or after 161
        // failed ticks, about four seconds.
        String shim = "<script id=\"sg_calc_boot_shim\">"
                + "(function(){"
                + "try{if(window.frameElement){void window.parent.location.href;}}"
                + "catch(err){try{Object.defineProperty(window,\"frameElement\",{configurable:true,get:function(){return null;}});}catch(e2){}}"
                + "function ctor(){var C=window.SgOneCalculators;if(!C)return null;if(typeof C===\"function\")return C;if(C.default&&typeof C.default===\"function\")return C.default;return null;}"
                + "function needsBoot(){var nodes=document.querySelectorAll(\".sg1c-wrapper\");if(!nodes.length)return false;"
                + "if(!window.sgOneCalculators||!window.sgOneCalculators.length)return true;"
                + "for(var i=0;i<nodes.length;i++){if(/Loading\\s+script/i.test(String(nodes[i].textContent||\"\")))return true;}return false;}"
                + "function boot(){try{var C=ctor();if(!C||!needsBoot())return!!window.sgOneCalculators;"
                + "var nodes=document.querySelectorAll(\".sg1c-wrapper\");"
                + "window.sgOneCalculators=[].map.call(nodes,function(el){return new C({element:el,calculator:el.getAttribute(\"data-identifier\"),link_host:el.getAttribute(\"data-link-host\"),nav:el.getAttribute(\"data-nav\"),header_display:el.getAttribute(\"data-header-display\")});});return true;}catch(e){return false;}}"
                + "var n=0,t=setInterval(function(){if(boot()||++n>160)clearInterval(t);},25);"
                + "})();</script>";

        // The shim goes immediately before the calculator script tag, so the frameElement override
        // is in place before that script runs; $1 puts the matched tag back after it. Without such
        // a tag it goes after <head>, else before </body>, else at the very start.
        Pattern scriptPattern = Pattern.compile(
                "(?i)(<script[^>]*\\ssrc=[\"'][^\"']*sg-one-calculators\\.js[^\"']*[\"'][^>]*>\\s*</script>)");
        Matcher matcher = scriptPattern.matcher(html);
        if (matcher.find()) {
            return matcher.replaceFirst(Matcher.quoteReplacement(shim) + "$1");
        }
        if (html.contains("<head>")) {
            return html.replace("<head>", "<head>" + shim);
        }
        if (html.contains("</body>")) {
            return html.replace("</body>", shim + "</body>");
        }
        return shim + html;
    }

    private static String injectDosingTableNavInterceptor(String html) {
        if (html == null || html.isEmpty() || html.contains("sg_dosing_nav_interceptor")) {
            return html;
        }
        // pathFromHref accepts "#sgdt:" hashes (decoded), links on the content domain (path and
        // query), and links whose resolved or raw path starts with /en/ or /resolveuid/. Such
        // links are cancelled and posted to the parent as sanford-navigate, with uuid for
        // /resolveuid/ ids or urlPath otherwise. mailto: and tel: links, and http(s) links to
        // hosts other than loopback and the content domain that are not on /en/, /resolveuid/ or
        // /api/ paths, are cancelled and posted as sanford-external.
        String shim = "<script id=\"sg_dosing_nav_interceptor\">"
                + "(function(){"
                + "function pathFromHref(href){"
                + "href=String(href||\"\");"
                + "if(!href||href===\"#\"||href.indexOf(\"javascript:\")===0)return\"\";"
                + "var m=href.match(/^#sgdt:(.+)$/);"
                + "if(m){try{return decodeURIComponent(m[1]);}catch(e){return\"\";}}"
                + "try{if(/sanfordguide\\.com/i.test(href)){var u=new URL(href);"
                + "return u.pathname+(u.search||\"\");}}catch(e2){}"
                + "try{var u2=new URL(href,window.location.href);var path2=u2.pathname||\"\";"
                + "if(path2.indexOf(\"/en/\")===0||path2.indexOf(\"/resolveuid/\")===0)return path2+(u2.search||\"\");}catch(e3){}"
                + "if(href.indexOf(\"/en/\")===0||href.indexOf(\"/resolveuid/\")===0)return href.split(\"#\")[0];"
                + "return\"\";}"
                + "function externalUrl(href){"
                + "href=String(href||\"\").trim();"
                + "if(!href||href===\"#\"||href.indexOf(\"javascript:\")===0)return\"\";"
                + "if(/^(mailto:|tel:)/i.test(href))return href;"
                + "if(/^#sgdt:/i.test(href))return\"\";"
                + "try{var u=new URL(href,window.location.href);"
                + "if(u.protocol!==\"http:\"&&u.protocol!==\"https:\")return\"\";"
                + "var host=(u.hostname||\"\").toLowerCase();"
                + "if(host===\"localhost\"||host===\"127.0.0.1\"||host===\"0.0.0.0\")return\"\";"
                + "if(/(^|\\.)sanfordguide\\.com$/i.test(host))return\"\";"
                + "var path=u.pathname||\"\";"
                + "if(path.indexOf(\"/en/\")===0||path.indexOf(\"/resolveuid/\")===0)return\"\";"
                + "if(path.indexOf(\"/api/\")===0)return\"\";"
                + "return u.href;"
                + "}catch(e){return\"\";}}"
                + "function nav(path){"
                + "try{var p=window.parent;if(!p||p===window)return;"
                + "var uid=String(path||\"\").match(/\\/resolveuid\\/([a-f0-9-]+)/i);"
                + "if(uid){p.postMessage({type:\"sanford-navigate\",uuid:uid[1]},\"*\");return;}"
                + "p.postMessage({type:\"sanford-navigate\",urlPath:path},\"*\");"
                + "}catch(e){}"
                + "}"
                + "function openExternal(url){"
                + "try{if(window.parent&&window.parent!==window){"
                + "window.parent.postMessage({type:\"sanford-external\",url:url,opened:false},\"*\");}"
                + "}catch(e0){}"
                + "}"
                + "document.addEventListener(\"click\",function(e){"
                + "var a=e.target&&e.target.closest?e.target.closest(\"a\"):null;if(!a)return;"
                + "var href=a.getAttribute(\"href\");"
                + "var path=pathFromHref(href);"
                + "if(path){"
                + "e.preventDefault();e.stopImmediatePropagation();e.stopPropagation();"
                + "nav(path);return;}"
                + "var ext=externalUrl(href);"
                + "if(!ext)return;"
                + "e.preventDefault();e.stopImmediatePropagation();e.stopPropagation();"
                + "openExternal(ext);"
                + "},true);"
                + "})();</script>";
        // The listener is registered with capture set to true, so it runs on the way down, before
        // handlers on the link itself; placement falls back to before </body>, then to the start
        // of the text.
        if (html.contains("<head>")) {
            return html.replace("<head>", "<head>" + shim);
        }
        if (html.contains("</body>")) {
            return html.replace("</body>", shim + "</body>");
        }
        return shim + html;
    }

    static String applyDosingTableIdentifier(String html, String tableIdentifier) {
        String id = String.valueOf(tableIdentifier == null ? "" : tableIdentifier).trim();
        if (id.isEmpty() || html == null || html.isEmpty()) {
            return html;
        }
        // Quotes and angle brackets are removed so the id cannot end the attribute value or open a
        // tag; an id made only of those characters leaves the HTML unchanged.
        String safe = id.replace("\"", "").replace("'", "").replace("<", "").replace(">", "");
        if (safe.isEmpty()) {
            return html;
        }
        // The first data-identifier attribute in the page, on any element, takes the new value;
        // failing that, the id is added after the first class="sgdt-wrapper" whose value is
        // exactly that class. Without either, the HTML is returned as is.
        Matcher identifierMatcher = Pattern.compile("data-identifier\\s*=\\s*[\"'][^\"']*[\"']", Pattern.CASE_INSENSITIVE)
                .matcher(html);
        if (identifierMatcher.find()) {
            return identifierMatcher.replaceFirst(
                    "data-identifier=\"" + Matcher.quoteReplacement(safe) + "\"");
        }
        if (html.toLowerCase(Locale.US).contains("sgdt-wrapper")) {
            return html.replaceFirst(
                    "(?i)class=[\"']sgdt-wrapper[\"']",
                    "class=\"sgdt-wrapper\" data-identifier=\"" + Matcher.quoteReplacement(safe) + "\"");
        }
        return html;
    }

    /**
     * Sets {@code data-identifier} on the first {@code div.sg1c-wrapper} and turns off its
     * {@code data-nav} and {@code data-header-display}.
     */
    static String applyCalculatorIdentifier(String html, String calculatorIdentifier) {
        String id = String.valueOf(calculatorIdentifier == null ? "" : calculatorIdentifier).trim();
        if (id.isEmpty() || html == null || html.isEmpty()) {
            return html;
        }
        String safe = id.replace("\"", "").replace("'", "").replace("<", "").replace(">", "");
        if (safe.isEmpty()) {
            return html;
        }
        // Only the first div whose class list contains sg1c-wrapper is edited; pages without one
        // are returned unchanged.
        Matcher wrapperMatcher = Pattern.compile("<div\\b[^>]*class=[\"'][^\"']*sg1c-wrapper[^\"']*[\"'][^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!wrapperMatcher.find()) {
            return html;
        }
        String tag = wrapperMatcher.group();
        // Each attribute is replaced in place when present and otherwise appended before the tag's
        // closing ">". Example: <div class="sg1c-wrapper"> with id "crcl" becomes <div
        // class="sg1c-wrapper" data-identifier="crcl" data-nav="false"
        // data-header-display="false">.
        if (Pattern.compile("data-identifier\\s*=\\s*[\"'][^\"']*[\"']", Pattern.CASE_INSENSITIVE).matcher(tag).find()) {
            tag = tag.replaceFirst("(?i)data-identifier\\s*=\\s*[\"'][^\"']*[\"']",
                    "data-identifier=\"" + Matcher.quoteReplacement(safe) + "\"");
        } else {
            tag = tag.replaceAll(">$", " data-identifier=\"" + Matcher.quoteReplacement(safe) + "\">");
        }
        if (Pattern.compile("data-nav\\s*=\\s*[\"'][^\"']*[\"']", Pattern.CASE_INSENSITIVE).matcher(tag).find()) {
            tag = tag.replaceFirst("(?i)data-nav\\s*=\\s*[\"'][^\"']*[\"']", "data-nav=\"false\"");
        } else {
            tag = tag.replaceAll(">$", " data-nav=\"false\">");
        }
        if (Pattern.compile("data-header-display\\s*=\\s*[\"'][^\"']*[\"']", Pattern.CASE_INSENSITIVE).matcher(tag).find()) {
            tag = tag.replaceFirst("(?i)data-header-display\\s*=\\s*[\"'][^\"']*[\"']",
                    "data-header-display=\"false\"");
        } else {
            tag = tag.replaceAll(">$", " data-header-display=\"false\">");
        }
        // The matcher is reset and run again so appendReplacement can splice the edited tag over
        // the first match while appendTail copies the rest; quoteReplacement keeps any "$" or "\"
        // in the tag literal.
        StringBuffer out = new StringBuffer();
        wrapperMatcher.reset();
        if (wrapperMatcher.find()) {
            wrapperMatcher.appendReplacement(out, Matcher.quoteReplacement(tag));
            wrapperMatcher.appendTail(out);
            return out.toString();
        }
        return html;
    }

    /**
     * Dosing-table pages go to applyDosingTableIdentifier and calculator pages to
     * applyCalculatorIdentifier. Other folders, non-HTML paths, empty bytes and a blank identifier
     * return the original array, and so does a patch that changes nothing, which avoids handing
     * back a re-encoded copy.
     */
    static byte[] applyDosingTableQueryToAssetBytes(String assetUrlOrPath, byte[] html, String tableIdentifier) {
        if (html == null || html.length == 0 || String.valueOf(tableIdentifier == null ? "" : tableIdentifier).trim().isEmpty()) {
            return html;
        }
        String path = assetUrlOrPath == null ? "" : assetUrlOrPath.toLowerCase(Locale.US).replace('\\', '/');
        if (!path.endsWith(".html") && !path.endsWith(".htm")) {
            return html;
        }
        String source = new String(html, StandardCharsets.UTF_8);
        String patched;
        if (path.contains("/sg-one-tools/dosing-tables/")) {
            patched = applyDosingTableIdentifier(source, tableIdentifier);
        } else if (path.contains("/sg-one-tools/sg-one-calculators/")) {
            patched = applyCalculatorIdentifier(source, tableIdentifier);
        } else {
            return html;
        }
        if (patched.equals(source)) {
            return html;
        }
        return patched.getBytes(StandardCharsets.UTF_8);
    }

    static String extractTableIdFromToolUrl(String url) {
        String input = String.valueOf(url == null ? "" : url).trim();
        if (input.isEmpty()) {
            return "";
        }
        try {
            // Input without "://" gets a fixed http scheme and host, plus a leading slash when
            // missing, so Uri.parse yields a hierarchical URI whose query can be read:
            // "tool.html?table=a%20b" gives "a b". A missing table parameter gives "".
            Uri uri = Uri.parse(input.contains("://")
                    ? input
                    : ("http://local.invalid" + (input.startsWith("/") ? input : "/" + input)));
            String table = uri.getQueryParameter("table");
            return table == null ? "" : table.trim();
        } catch (Exception ignored) {
            // Fallback parser below.
        }
        // Reached only when parsing throws; takes the first table= value up to "&" or "#" and
        // URL-decodes it.
        Matcher matcher = Pattern.compile("[?&]table=([^&#]*)", Pattern.CASE_INSENSITIVE).matcher(input);
        if (matcher.find()) {
            return decodeURIComponent(matcher.group(1)).trim();
        }
        return "";
    }

    /**
     * Dosing table HTML uses script/link paths relative to
     * {@code com.sanfordguide.amt/sg-one-tools/dosing-tables/} or to the {@code sg-one-tools} root.
     */
    private static String rewriteDosingTableHtmlResourceUrls(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String folderBase = ASSET_PREFIX + "sg-one-tools/dosing-tables";
        String rootBase = ASSET_PREFIX + "sg-one-tools";
        // script src and link href values go through resolveDosingRelative, with this folder as
        // the base for bare file names and sg-one-tools as the base for "../" and nested paths.
        text = replaceRelativeToolAttr(text, "script", "src", folderBase, rootBase);
        text = replaceRelativeToolAttr(text, "link", "href", folderBase, rootBase);
        // Every <base> element is removed so the remaining relative URLs resolve against the
        // served page's own address rather than the base element's URL.
        text = text.replaceAll("(?i)<base\\b[^>]*>", "");
        return text;
    }

    private static String rewriteCalculatorHtmlResourceUrls(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String folderBase = ASSET_PREFIX + "sg-one-tools/sg-one-calculators";
        String rootBase = ASSET_PREFIX + "sg-one-tools";
        String jsUrl = SanfordCapacitorWebPaths.toAssetUrl(folderBase + "/sg-one-calculators.js");
        String cssUrl = SanfordCapacitorWebPaths.toAssetUrl(folderBase + "/sg-one-calculators.css");
        // The calculator script and stylesheet are mapped first by exact file name, with an
        // optional "./" prefix, and any query string on them is dropped; the generic pass below
        // then handles other relative script and link paths.
        text = text.replaceAll("(?i)(<script[^>]*\\ssrc=[\"'])(?:\\./)?sg-one-calculators\\.js(?:\\?[^\"']*)?([\"'])",
                "$1" + Matcher.quoteReplacement(jsUrl) + "$2");
        text = text.replaceAll("(?i)(<link[^>]*\\shref=[\"'])(?:\\./)?sg-one-calculators\\.css(?:\\?[^\"']*)?([\"'])",
                "$1" + Matcher.quoteReplacement(cssUrl) + "$2");
        text = replaceRelativeToolAttr(text, "script", "src", folderBase, rootBase);
        text = replaceRelativeToolAttr(text, "link", "href", folderBase, rootBase);
        text = text.replaceAll("(?i)<base\\b[^>]*>", "");
        return text;
    }

    private static String replaceRelativeToolAttr(
            String text, String tag, String attr, String folderBase, String rootBase) {
        // Group 1 runs from the tag name through the opening quote, group 2 is the value and group
        // 3 the closing quote; tag and attribute names are inserted into the regex unescaped, so
        // callers pass plain words.
        Pattern attrPattern = Pattern.compile(
                "(?i)(<" + tag + "\\b[^>]*\\s" + attr + "=[\"'])([^\"']+)([\"'])");
        Matcher matcher = attrPattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // Example: src="./app.js?v=2" gives bare "app.js" and suffix "?v=2", and the suffix is
            // reattached after resolution.
            String raw = matcher.group(2).trim();
            String suffix = "";
            String bare = raw.replaceFirst("^\\./", "");
            // Keep any query or fragment aside while resolving the path.
            int suffixIndex = -1;
            for (int index = 0; index < bare.length(); index++) {
                char current = bare.charAt(index);
                if (current == '?' || current == '#') {
                    suffixIndex = index;
                    break;
                }
            }
            if (suffixIndex >= 0) {
                suffix = bare.substring(suffixIndex);
                bare = bare.substring(0, suffixIndex);
            }
            String replacement = resolveDosingRelative(bare, folderBase, rootBase);
            if (replacement != null) {
                matcher.appendReplacement(out,
                        Matcher.quoteReplacement(matcher.group(1) + replacement + suffix + matcher.group(3)));
            } else {
                // Values that resolveDosingRelative declines are copied back through group(0), so
                // the text is unchanged while appendReplacement keeps its position in step.
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(0)));
            }
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Returns null for empty values and those starting with http(s):, sanford-asset:, data:, blob:
     * or "/". With folder base F and root base R: "../polyfill.js" gives R/polyfill.js,
     * "sg-one-tools/a.js" gives ASSET_PREFIX + "sg-one-tools/a.js", "lib/a.js" gives R/lib/a.js
     * and "app.js" gives F/app.js; the bundle path then goes to
     * SanfordCapacitorWebPaths.toAssetUrl.
     */
    private static String resolveDosingRelative(String raw, String folderBase, String rootBase) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        if (raw.matches("(?i)^(https?:|sanford-asset:|data:|blob:|/).*")) {
            return null;
        }
        String normalized = raw;
        if (normalized.toLowerCase(Locale.US).startsWith("/_mivitor_sanford/")) {
            return null;
        }
        if (normalized.toLowerCase(Locale.US).startsWith("/pwa/")) {
            return null;
        }
        String bundlePath;
        if (normalized.startsWith("../")) {
            bundlePath = rootBase + "/" + normalized.replaceFirst("^\\.\\./", "");
        } else if (normalized.startsWith("sg-one-tools/")) {
            bundlePath = ASSET_PREFIX + normalized;
        } else if (normalized.contains("/")) {
            bundlePath = rootBase + "/" + normalized.replaceFirst("^/", "");
        } else {
            bundlePath = folderBase + "/" + normalized;
        }
        return SanfordCapacitorWebPaths.toAssetUrl(bundlePath);
    }

    /**
     * Only four values are rewritten, each as the complete attribute value: ../sg-one-polyfill.js,
     * saga_offline_data.js, saga.js and saga.css. "./"-prefixed forms, forms with a query and any
     * other values are left alone.
     */
    private static String rewriteSagaHtmlResourceUrls(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String polyfill = SanfordCapacitorWebPaths.toAssetUrl(ASSET_PREFIX + "sg-one-tools/sg-one-polyfill.js");
        String offlineData = SanfordCapacitorWebPaths.toAssetUrl(
                ASSET_PREFIX + "sg-one-tools/saga/saga_offline_data.js");
        String sagaJs = SanfordCapacitorWebPaths.toAssetUrl(ASSET_PREFIX + "sg-one-tools/saga/saga.js");
        String sagaCss = SanfordCapacitorWebPaths.toAssetUrl(ASSET_PREFIX + "sg-one-tools/saga/saga.css");
        text = text.replaceAll("(?i)(<script[^>]*\\ssrc=[\"'])\\.\\./sg-one-polyfill\\.js([\"'])",
                "$1" + Matcher.quoteReplacement(polyfill) + "$2");
        text = text.replaceAll("(?i)(<script[^>]*\\ssrc=[\"'])saga_offline_data\\.js([\"'])",
                "$1" + Matcher.quoteReplacement(offlineData) + "$2");
        text = text.replaceAll("(?i)(<script[^>]*\\ssrc=[\"'])saga\\.js([\"'])",
                "$1" + Matcher.quoteReplacement(sagaJs) + "$2");
        text = text.replaceAll("(?i)(<link[^>]*\\shref=[\"'])saga\\.css([\"'])",
                "$1" + Matcher.quoteReplacement(sagaCss) + "$2");
        return text;
    }

    /**
     * Wraps {@code Saga.prototype.inIframe} so a cross-origin parent reports {@code false} instead of
     * throwing; the shim is placed right after the {@code saga.js} script tag when present.
     */
    private static String injectSagaCrossOriginShim(String text) {
        if (text == null || text.isEmpty() || text.contains("sg_saga_cross_origin_shim")) {
            return text;
        }
        // patch() wraps inIframe once, marked by __sgCrossOriginPatched on the prototype: an
        // unframed page reports false, a readable parent defers to the original method, and an
        // error reading a cross-origin parent gives false. A 25 ms interval retries while Saga is
        // not yet defined, capped at 121 ticks.
        String shim = "<script id=\"sg_saga_cross_origin_shim\">"
                + "(function(){"
                + "function patch(){"
                + "if(typeof Saga===\"undefined\"||!Saga.prototype||Saga.prototype.__sgCrossOriginPatched)return;"
                + "var o=Saga.prototype.inIframe;"
                + "Saga.prototype.inIframe=function(){"
                + "if(window.self===window.top)return false;"
                + "try{void window.parent.location.href;return o.call(this)}"
                + "catch(e){return false}"
                + "};"
                + "Saga.prototype.__sgCrossOriginPatched=true"
                + "}"
                + "if(!patch()){var n=0,t=setInterval(function(){if(patch()||++n>120)clearInterval(t)},25)}"
                + "})();</script>";
        // replaceAll puts a copy after every matching saga.js tag; the id check above only guards
        // against a second call on the same text.
        String replaced = text.replaceAll(
                "(?i)(<script[^>]*\\ssrc=[\"'][^\"']*saga\\.js[\"'][^>]*>\\s*</script>)",
                "$1" + Matcher.quoteReplacement(shim));
        if (!replaced.equals(text)) {
            return replaced;
        }
        // For pages without a saga.js tag, the shim goes before an inline script found by an exact
        // literal, whitespace included; if that literal is absent, replace finds nothing to
        // change.
        if (text.contains("makeSagaInstance")) {
            String marker = "<script>\n    /* an instance var";
            return text.replace(marker, shim + marker);
        }
        return shim + text;
    }

    /** Retargets {@code _top} links and base targets to {@code _self} so tools stay inside their frame. */
    private static String rewriteSanfordToolHtmlTargets(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // The base-tag pass keeps the tag's other attributes through $1; the second pass then
        // catches _top on any element, case-insensitively and in either quote style. _parent
        // targets in markup are left for the iframe guard to handle at click time.
        text = text.replaceAll("(?i)<base\\b([^>]*)\\btarget\\s*=\\s*[\"']_top[\"']", "<base$1target=\"_self\"");
        text = text.replaceAll("(?i)\\btarget\\s*=\\s*[\"']_top[\"']", "target=\"_self\"");
        return text;
    }

    /**
     * Inside a frame, sends Sanford content links to the parent via {@code postMessage} and keeps
     * {@code _parent}/{@code _top} links in the current frame.
     */
    private static String injectSanfordToolIframeGuard(String text) {
        if (text == null || text.isEmpty() || text.contains("sg_tool_iframe_guard")) {
            return text;
        }
        // The script does nothing outside a frame. Its pathFromHref and nav match the dosing
        // interceptor's, so links with a content path are cancelled and posted as
        // sanford-navigate. Otherwise a _parent or _top target is set to _self and a real href is
        // loaded in the current frame with location.assign. It also sets target=_self on each
        // <base> element present when it runs.
        String shim = "<script id=\"sg_tool_iframe_guard\">"
                + "(function(){try{if(!(window.frameElement||window.self!==window.top))return;"
                + "function pathFromHref(href){"
                + "href=String(href||\"\");"
                + "if(!href||href===\"#\"||href.indexOf(\"javascript:\")===0)return\"\";"
                + "var m=href.match(/^#sgdt:(.+)$/);"
                + "if(m){try{return decodeURIComponent(m[1]);}catch(e0){return\"\";}}"
                + "try{if(/sanfordguide\\.com/i.test(href)){var u=new URL(href);"
                + "return u.pathname+(u.search||\"\");}}catch(e1){}"
                + "try{var u2=new URL(href,window.location.href);var path=u2.pathname||\"\";"
                + "if(path.indexOf(\"/en/\")===0||path.indexOf(\"/resolveuid/\")===0)return path+(u2.search||\"\");}catch(e2){}"
                + "if(href.indexOf(\"/en/\")===0||href.indexOf(\"/resolveuid/\")===0)return href.split(\"#\")[0];"
                + "return\"\";}"
                + "function nav(path){"
                + "try{var p=window.parent;if(!p||p===window)return;"
                + "var uid=String(path||\"\").match(/\\/resolveuid\\/([a-f0-9-]+)/i);"
                + "if(uid){p.postMessage({type:\"sanford-navigate\",uuid:uid[1]},\"*\");return;}"
                + "p.postMessage({type:\"sanford-navigate\",urlPath:path},\"*\");"
                + "}catch(e3){}"
                + "}"
                + "document.addEventListener(\"click\",function(e){"
                + "var a=e.target&&e.target.closest?e.target.closest(\"a\"):null;if(!a)return;"
                + "var href=a.getAttribute(\"href\");"
                + "var path=pathFromHref(href);"
                + "if(path){"
                + "e.preventDefault();e.stopImmediatePropagation();e.stopPropagation();"
                + "nav(path);return;}"
                + "var t=(a.getAttribute(\"target\")||\"\").toLowerCase();"
                + "if(t===\"_parent\"||t===\"_top\"){"
                + "e.preventDefault();e.stopPropagation();"
                + "a.setAttribute(\"target\",\"_self\");"
                + "if(href&&href!==\"#\"&&!/^javascript:/i.test(href)){"
                + "try{window.location.assign(href);}catch(err){}"
                + "}"
                + "}"
                + "},true);"
                + "var bases=document.getElementsByTagName(\"base\");"
                + "for(var i=0;i<bases.length;i++){bases[i].setAttribute(\"target\",\"_self\");}"
                + "}catch(e){}})();</script>";
        // This is the last injection, and the other head shims also go right after <head>, so on a
        // page with a literal <head> the guard ends up ahead of them and its click listener is
        // registered first; without <head> it is prepended.
        if (text.contains("<head>")) {
            return text.replace("<head>", "<head>" + shim);
        }
        return shim + text;
    }

    /**
     * Ensures SanfordLocalAssetServer is started for this package before SanfordCapacitorWebPaths
     * rewrites the references; if starting throws, the text is returned untouched.
     */
    static String rewriteSanfordAssetUrls(String value, File packageRoot) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        try {
            SanfordLocalAssetServer.ensureStarted(packageRoot);
        } catch (Exception exception) {
            return value;
        }

        return SanfordCapacitorWebPaths.rewriteAssetReferences(value);
    }

    static String toLocalHttpUrl(File packageRoot, String sanfordUrl) {
        String input = String.valueOf(sanfordUrl == null ? "" : sanfordUrl).trim();
        if (input.isEmpty()) {
            return input;
        }

        String base = input;
        String suffix = "";
        int queryIndex = input.indexOf('?');
        if (queryIndex >= 0) {
            suffix = input.substring(queryIndex);
            base = input.substring(0, queryIndex);
        }

        Matcher matcher = SANFORD_ASSET_URL.matcher(base);
        if (!matcher.matches()) {
            return input;
        }

        try {
            SanfordLocalAssetServer.ensureStarted(packageRoot);
            String assetPath = decodeURIComponent(matcher.group(1));
            return SanfordCapacitorWebPaths.toAssetUrl(assetPath) + suffix;
        } catch (Exception exception) {
            return input;
        }
    }

    static String resolveAssetPathFromToolUrl(String toolUrl) {
        String input = String.valueOf(toolUrl == null ? "" : toolUrl).trim();
        if (input.isEmpty()) {
            return "";
        }

        int queryIndex = input.indexOf('?');
        if (queryIndex >= 0) {
            input = input.substring(0, queryIndex);
        }

        Matcher sanfordMatcher = SANFORD_ASSET_URL.matcher(input);
        if (sanfordMatcher.matches()) {
            return sanfordMatcher.group(1);
        }

        if (input.startsWith("http://127.0.0.1:") || input.startsWith("http://localhost:")) {
            int pathStart = input.indexOf('/', input.indexOf("://") + 3);
            if (pathStart >= 0 && pathStart + 1 < input.length()) {
                try {
                    return URLDecoder.decode(input.substring(pathStart + 1), "UTF-8");
                } catch (Exception exception) {
                    return input.substring(pathStart + 1);
                }
            }
        }

        return "";
    }

    /**
     * Package-visible entry point to encodePathSegments.
     */
    static String encodePathSegmentsForUrl(String dbPath) {
        return encodePathSegments(dbPath);
    }

    /**
     * Decodes first so already-encoded input is not encoded twice, then encodes each non-empty
     * segment, turning URLEncoder's "+" for spaces into "%20". Example: "/dir//My File.html" gives
     * "dir/My%20File.html"; leading, trailing and doubled slashes disappear.
     */
    private static String encodePathSegments(String dbPath) {
        try {
            dbPath = URLDecoder.decode(dbPath, "UTF-8");
        } catch (Exception ignored) {
            // already decoded or contains literal %
        }
        String[] segments = dbPath.replace('\\', '/').split("/");
        StringBuilder encoded = new StringBuilder();
        for (int index = 0; index < segments.length; index += 1) {
            if (segments[index].isEmpty()) {
                continue;
            }
            if (encoded.length() > 0) {
                encoded.append('/');
            }
            try {
                encoded.append(URLEncoder.encode(segments[index], "UTF-8").replace("+", "%20"));
            } catch (Exception exception) {
                encoded.append(segments[index]);
            }
        }
        return encoded.toString();
    }

    /**
     * Backslashes become slashes, surrounding whitespace and leading slashes are removed, and
     * ASSET_PREFIX is added once: "\sg-one-tools\a.js" gives ASSET_PREFIX + "sg-one-tools/a.js".
     * The argument must not be null.
     */
    private static String normalizeAssetPath(String assetPath) {
        String path = assetPath.replace('\\', '/').trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith(ASSET_PREFIX)) {
            return path;
        }
        return ASSET_PREFIX + path;
    }

    /**
     * Substring tests accept types with parameters, such as "text/javascript; charset=utf-8" and
     * "application/json; charset=utf-8"; image/svg+xml and application/octet-stream are not
     * text-like, so their bytes pass through unchanged. The argument must not be null.
     */
    static boolean isTextLikeMime(String mimeType) {
        return mimeType.startsWith("text/")
                || mimeType.contains("javascript")
                || mimeType.contains("json");
    }

    /**
     * Form decoding through URLDecoder, so "%20" and "+" both become spaces; null is treated as
     * "", and a malformed escape such as a trailing "%" makes it return the input as is.
     */
    private static String decodeURIComponent(String value) {
        try {
            return URLDecoder.decode(String.valueOf(value == null ? "" : value), "UTF-8");
        } catch (Exception exception) {
            return String.valueOf(value == null ? "" : value);
        }
    }

    /**
     * Case-insensitive extension check. Only html/htm, js, css and json map to text-like types, so
     * on the SQLite path only those are post-processed; unknown extensions fall to
     * application/octet-stream.
     */
    private static String guessMimeType(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".js")) {
            return "text/javascript; charset=utf-8";
        }
        if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /**
     * Pair of body bytes and MIME type with final fields; the constructor keeps the given array
     * without copying, so the array must not be changed after it is handed over.
     */
    static final class AssetPayload {
        final byte[] data;
        final String mimeType;

        AssetPayload(byte[] data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
        }
    }
}
