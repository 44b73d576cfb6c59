package com.mivitor.myuptodate.plugins;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Locale;

/**
 * Serves Sanford bundle-relative paths (such as {@code /_rendered/*.html})
 * on {@code http://127.0.0.1/} or {@code http://localhost/}.
 */
public final class SanfordLoopbackInterceptor {

    private SanfordLoopbackInterceptor() {}

    /**
     * Returns a response only when {@link SanfordLocalAssetServer} has bytes for the
     * requested loopback path. Otherwise returns {@code null}.
     */
    public static WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null) return null;
        Uri uri = request.getUrl();
        if (uri == null) return null;
        return interceptUri(uri);
    }

    /**
     * Only the host is checked, not the port, so a loopback URL on any port is served from memory.
     */
    static WebResourceResponse interceptUri(Uri uri) {
        String host = uri.getHost();
        if (host == null) host = "";
        // Lowercasing with Locale.US keeps the host comparison independent of the device locale.
        host = host.toLowerCase(Locale.US);
        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            return null;
        }
        String path = uri.getPath();
        // A missing, empty or root path returns null, so the WebView handles the base page itself.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return null;
        }
        try {
            String assetPath = path;
            while (assetPath.startsWith("/")) {
                assetPath = assetPath.substring(1);
            }
            if (assetPath.isEmpty()) return null;

            byte[] data = SanfordLocalAssetServer.readBytesForAssetPath(assetPath);
            if (data == null || data.length == 0) {
                return null;
            }
            byte[] out =
                SanfordAssetStore.applyDosingTableQueryToAssetBytes(assetPath, data, uri.getQueryParameter("table"));
            String mime = guessMimeType(assetPath);
            // The MIME type comes from the extension rather than from the store, and every
            // response declares UTF-8 as its charset.
            return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(out));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Exposes the extension-based guess to other classes in this package.
     */
    static String guessMimeTypeForPath(String path) {
        return guessMimeType(path);
    }

    private static String guessMimeType(String assetPath) {
        // The match is case-insensitive on the extension only; for example, "img/Logo.PNG" gives
        // "image/png", and an unknown or missing extension falls back to
        // "application/octet-stream".
        String p = assetPath.toLowerCase(Locale.US);
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }
}
