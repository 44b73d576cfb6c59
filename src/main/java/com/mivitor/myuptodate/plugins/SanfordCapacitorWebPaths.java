package com.mivitor.myuptodate.plugins;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capacitor WebView URLs for Sanford-rendered HTML and offline assets.
 */
public final class SanfordCapacitorWebPaths {

    public static final String ORIGIN = "https://localhost";
    public static final String ROOT = "/_mivitor_sanford";
    public static final String PAGE_PREFIX = ROOT + "/page/";
    public static final String ASSET_PREFIX = ROOT + "/asset/";

    private static final Pattern SANFORD_ASSET_URL = Pattern.compile(
        "sanford-asset://[^/]+/([^\"'\\s>]+)",
        Pattern.CASE_INSENSITIVE
    );

    private static final Pattern LOOPBACK_URL = Pattern.compile(
        "https?://(?:127\\.0\\.0\\.1|localhost):\\d+/([^\"'\\s>]+)",
        Pattern.CASE_INSENSITIVE
    );

    private SanfordCapacitorWebPaths() {}

    static String toPageUrl(String fileName) {
        String safe = String.valueOf(fileName == null ? "" : fileName).replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty()) safe = "doc";
        return ORIGIN + PAGE_PREFIX + safe + ".html";
    }

    static String toAssetUrl(String relativePath) {
        String rel = normalizeAssetPath(relativePath);
        // A path that is empty after normalizing gives the bare asset prefix, which intercept
        // rejects.
        if (rel.isEmpty()) {
            return ORIGIN + ASSET_PREFIX;
        }
        return ORIGIN + ASSET_PREFIX + SanfordAssetStore.encodePathSegmentsForUrl(rel);
    }

    static String rewriteRenderedHtml(String html) {
        if (html == null || html.isEmpty()) {
            return html;
        }
        // The steps run in order on the output of the previous step, so each later step sees
        // already rewritten asset URLs.
        html = SanfordHtmlSanitizer.sanitizeEmbeddedJsonScripts(html);
        html = rewriteAssetReferences(html);
        html = injectLinkInterceptorIfMissing(html);
        html = injectOfflineArticleScrollCssIfMissing(html);
        // Base hrefs left untouched by the earlier pass, such as one with nothing after the host's
        // slash, are reset to this asset folder URL.
        String assetBase = toAssetUrl("com.sanfordguide.amt/");
        // This only matches a double-quoted href that directly follows "<base" and whitespace.
        html = html.replaceAll(
            "(?i)<base\\s+href=\"sanford-asset://[^\"]+\"",
            "<base href=\"" + Matcher.quoteReplacement(assetBase) + "\""
        );
        return html.replaceAll(
            "(?i)<base\\s+href=\"https?://(?:127\\.0\\.0\\.1|localhost):\\d+/[^\"]+\"",
            "<base href=\"" + Matcher.quoteReplacement(assetBase) + "\""
        );
    }

    /**
     * Scroll/flow overrides for offline HTML.
     */
    private static String injectOfflineArticleScrollCssIfMissing(String html) {
        if (html == null || html.isEmpty()) return html;
        // Any occurrence of the marker id counts as already injected, so repeated calls add no
        // second style block.
        if (html.contains("sg_offline_scroll_fix")) return html;

        String style =
            "<style id=\"sg_offline_scroll_fix\">"
                + "html,body,#content,#main,#main-content,.documentContent,.cell,#portal-column-content,#viewlet-above-content,.main-content,.documentEditable,#content-core{height:auto!important;min-height:0!important;max-height:none!important;overflow:visible!important;overflow-x:hidden!important;overflow-y:visible!important;position:static!important;}"
                + "html,body{padding-bottom:2.5rem!important;box-sizing:border-box!important;}"
                + "body{touch-action:pan-y!important;}"
                + "</style>";

        String lower = html.toLowerCase(Locale.US);
        // The search ignores case but only finds a bare <head>. A tag with attributes, such as
        // <head lang="en">, falls back to prepending the style.
        int headIdx = lower.indexOf("<head>");
        if (headIdx >= 0) {
            int pos = headIdx + "<head>".length();
            return html.substring(0, pos) + style + html.substring(pos);
        }
        return style + html;
    }

    /**
     * In capture phase, the script handles link clicks in a framed page. Links carrying
     * data-sanford-uuid, or a /resolveuid/<hex> href, post "sanford-navigate" with the uuid to the
     * parent frame. Other http(s) links, and mailto or tel links, post "sanford-external" instead.
     * External http(s) links are skipped when they point at a loopback host, at sanfordguide.com,
     * or at /en/, /resolveuid/ or /api/ paths. Links with no uuid found fall back to default
     * behaviour.
     */
    private static String injectLinkInterceptorIfMissing(String html) {
        if (html == null || html.isEmpty()) return html;
        if (html.contains("sg_link_interceptor")) return html;
        String script =
            "<script id=\"sg_link_interceptor\">"
                + "(function(){"
                + "function readUuid(el){"
                + "var u=el.getAttribute(\"data-sanford-uuid\");if(u)return u;"
                + "var h=el.getAttribute(\"href\")||\"\";"
                + "var m=h.match(/\\/resolveuid\\/([a-f0-9-]+)/i);"
                + "return m?m[1]:\"\";"
                + "}"
                + "function externalUrl(href){"
                + "href=String(href||\"\").trim();"
                + "if(!href||href===\"#\"||href.indexOf(\"javascript:\")===0)return\"\";"
                + "if(/^(mailto:|tel:)/i.test(href))return href;"
                + "if(/^#sgdt:/i.test(href))return\"\";"
                + "try{"
                + "var u=new URL(href,window.location.href);"
                + "if(u.protocol!==\"http:\"&&u.protocol!==\"https:\")return\"\";"
                + "var host=(u.hostname||\"\").toLowerCase();"
                + "if(host===\"localhost\"||host===\"127.0.0.1\"||host===\"0.0.0.0\")return\"\";"
                + "if(/(^|\\.)sanfordguide\\.com$/i.test(host))return\"\";"
                + "var path=u.pathname||\"\";"
                + "if(path.indexOf(\"/en/\")===0||path.indexOf(\"/resolveuid/\")===0)return\"\";"
                + "if(path.indexOf(\"/api/\")===0)return\"\";"
                + "return u.href;"
                + "}catch(e){return\"\";}"
                + "}"
                + "function navParent(uuid){"
                + "try{"
                + "if(window.parent&&window.parent!==window){"
                + "window.parent.postMessage({type:\"sanford-navigate\",uuid:uuid},\"*\");"
                + "}"
                + "}catch(e1){}"
                + "}"
                + "function openExternal(url){"
                + "try{"
                + "if(window.parent&&window.parent!==window){"
                + "window.parent.postMessage({type:\"sanford-external\",url:url,opened:false},\"*\");"
                + "}"
                + "}catch(e0){}"
                + "}"
                + "document.addEventListener(\"click\",function(e){"
                + "var el=e.target&&e.target.closest?e.target.closest(\"a\"):null;"
                + "if(!el)return;"
                + "var href=el.getAttribute(\"href\")||\"\";"
                + "var uuid=readUuid(el);"
                + "if(uuid||el.hasAttribute(\"data-sanford-uuid\")||/resolveuid\\//i.test(href)){"
                + "if(!uuid)return;"
                + "e.preventDefault();"
                + "e.stopImmediatePropagation();"
                + "e.stopPropagation();"
                + "try{el.removeAttribute(\"target\");}catch(err){}"
                + "navParent(uuid);"
                + "return;"
                + "}"
                + "var ext=externalUrl(href);"
                + "if(!ext)return;"
                + "e.preventDefault();"
                + "e.stopImmediatePropagation();"
                + "e.stopPropagation();"
                + "openExternal(ext);"
                + "},true);"
                + "})();"
                + "</script>";
        // This match is case-sensitive and replaces every "<head>". Because the CSS step runs
        // afterwards, the style ends up ahead of this script.
        if (html.contains("<head>")) {
            return html.replace("<head>", "<head>" + script);
        }
        if (html.contains("</body>")) {
            return html.replace("</body>", script + "</body>");
        }
        return script + html;
    }

    static String rewriteAssetReferences(String html) {
        if (html == null || html.isEmpty()) {
            return html;
        }
        Matcher m = SANFORD_ASSET_URL.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String decoded = decodeAssetPath(m.group(1));
            // quoteReplacement keeps $ and backslashes in paths literal rather than treating them
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(toAssetUrl(decoded)));
        }
        m.appendTail(sb);
        html = sb.toString();

        Matcher loopback = LOOPBACK_URL.matcher(html);
        StringBuffer sb2 = new StringBuffer();
        // This second pass runs on the output of the first, so it only catches loopback URLs that
        // were in the input.
        while (loopback.find()) {
            String decoded = decodeAssetPath(loopback.group(1));
            loopback.appendReplacement(sb2, Matcher.quoteReplacement(toAssetUrl(decoded)));
        }
        loopback.appendTail(sb2);
        return sb2.toString();
    }

    /**
     * A null result means this class does not handle the request, whether because of the wrong
     * host or path, an empty name, an unreadable file or any exception.
     */
    public static WebResourceResponse intercept(Uri uri) {
        if (uri == null) {
            return null;
        }
        String host = String.valueOf(uri.getHost() == null ? "" : uri.getHost()).toLowerCase(Locale.US);
        if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
            return null;
        }
        String path = uri.getPath();
        if (path == null || !path.startsWith(ROOT)) {
            return null;
        }
        try {
            if (path.startsWith(PAGE_PREFIX)) {
                // URLDecoder here turns '+' into a space, unlike decodeAssetPath. Names built by
                // toPageUrl hold neither.
                String fileName = path.substring(PAGE_PREFIX.length());
                if (fileName.isEmpty()) return null;
                fileName = URLDecoder.decode(fileName, "UTF-8");
                // Rendered pages are read from the _rendered/ folder of the asset store.
                String relPath = "_rendered/" + fileName;
                byte[] body = SanfordLocalAssetServer.readBytesForAssetPath(relPath);
                return toResponse(relPath, body);
            }
            if (path.startsWith(ASSET_PREFIX)) {
                String relPath = path.substring(ASSET_PREFIX.length());
                if (relPath.isEmpty()) return null;
                relPath = decodeAssetPath(relPath);
                byte[] body = SanfordLocalAssetServer.readBytesForAssetPath(relPath);
                // Uri.getQueryParameter gives null when the request carries no table parameter.
                body = SanfordAssetStore.applyDosingTableQueryToAssetBytes(
                    relPath,
                    body,
                    uri.getQueryParameter("table")
                );
                return toResponse(relPath, body);
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static WebResourceResponse toResponse(String filePath, byte[] body) {
        // An empty file is treated the same as a missing one and is not served.
        if (body == null || body.length == 0) {
            return null;
        }
        String mime = SanfordLoopbackInterceptor.guessMimeTypeForPath(filePath);
        return new WebResourceResponse(
            mime,
            "UTF-8",
            new ByteArrayInputStream(body)
        );
    }

    private static String normalizeAssetPath(String relativePath) {
        // For example, "/css/a%20b.css" becomes "css/a b.css". Every leading slash is stripped.
        String rel = decodeAssetPath(String.valueOf(relativePath == null ? "" : relativePath));
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        return rel;
    }

    private static String decodeAssetPath(String path) {
        // For example, "img\a+b.png" becomes "img/a+b.png", with the plus kept and the backslash
        // turned into a slash.
        String raw = path == null ? "" : path;
        try {
            // A plus in a path is a plus, not a form-encoded space.
            return URLDecoder.decode(String.valueOf(raw).replace("+", "%2B"), "UTF-8").replace('\\', '/');
        } catch (Exception ignored) {
            // Malformed escapes such as "%zz" make URLDecoder throw, so the raw text is kept, with
            // only the backslashes turned into slashes.
            return String.valueOf(path == null ? "" : path).replace('\\', '/');
        }
    }
}
