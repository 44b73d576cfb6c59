/*
 * Runs one process-wide HTTP server on the loopback interface that answers GET requests with
 * either in-memory rendered HTML pages or files looked up through SanfordAssetStore under a single
 * canonical books root. registerRenderedHtml and getBaseUrl both go through ensureStarted, which
 * reuses the running socket when the root is unchanged and otherwise stops and rebinds on a new
 * ephemeral port; stopping also drops every registered page. An accept thread hands each
 * connection to a thread pool, where handleClient parses the request line, checks rendered pages
 * before the store, and applies an optional table query to store bytes. readBytesForAssetPath uses
 * the same lookup order without a socket, for in-process callers.
 */
package com.mivitor.myuptodate.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loopback HTTP server for Sanford assets under {@code http://127.0.0.1:<port>/}.
 * Also serves rewritten rendered HTML under {@code /_rendered/{doc}.html}.
 */
final class SanfordLocalAssetServer {

    /**
     * Guards start and stop so that booksRoot, port, serverSocket and RUNNING always change
     * together.
     */
    private static final Object LOCK = new Object();
    /**
     * Runs one handleClient task per accepted connection; stopLocked leaves this pool alone, so a
     * restarted server reuses it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * Volatile because the accept thread and the pool workers read these fields without taking
     * LOCK.
     */
    private static volatile ServerSocket serverSocket;
    private static volatile int port = 0;
    private static volatile File booksRoot;

    /**
     * Keys have the form "_rendered/{name}.html" with no leading slash, which is the form both
     * lookup paths normalize to; values are UTF-8 bytes.
     */
    private static final ConcurrentHashMap<String, byte[]> RENDERED_PAGES = new ConcurrentHashMap<>();

    private SanfordLocalAssetServer() {}

    static String registerRenderedHtml(File booksRoot, String docno, String html) throws Exception {
        // The server must be started before the page is stored, because starting with a different
        // root runs stopLocked, which clears RENDERED_PAGES and would drop a page stored earlier.
        ensureStarted(booksRoot);
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "A/B 12" becomes "A_B_12"; a null docno becomes empty and then "doc".
        String safe = String.valueOf(docno == null ? "" : docno).replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty()) safe = "doc";
        String assetPath = "_rendered/" + safe + ".html";
        String rewritten = SanfordCapacitorWebPaths.rewriteRenderedHtml(
            String.valueOf(html == null ? "" : html)
        );
        // Registering the same name again replaces the earlier page.
        RENDERED_PAGES.put(assetPath, rewritten.getBytes(StandardCharsets.UTF_8));
        return SanfordCapacitorWebPaths.toPageUrl(safe);
    }

    /**
     * Returns null for a blank path, an unknown path, or a zero-length result, so callers can
     * treat null as "not served here".
     */
    static byte[] readBytesForAssetPath(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) {
            return null;
        }
        // For example, " //_rendered/a.html" is trimmed and loses its leading slashes to become
        // "_rendered/a.html", which matches a RENDERED_PAGES key.
        String normalized = assetPath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        byte[] rendered = RENDERED_PAGES.get(normalized);
        // An empty stored page is not returned; the lookup falls through to the asset store.
        if (rendered != null && rendered.length > 0) {
            return rendered;
        }
        // booksRoot is null before the first start and after stop; because stopping also clears
        // the rendered pages, both lookups miss in that state.
        if (booksRoot == null) {
            return null;
        }
        SanfordAssetStore.AssetPayload payload = SanfordAssetStore.readAsset(booksRoot, normalized);
        if (payload == null || payload.data == null || payload.data.length == 0) {
            return null;
        }
        return payload.data;
    }

    static int ensureStarted(File newBooksRoot) throws Exception {
        synchronized (LOCK) {
            // Canonicalizing makes different spellings of the same directory compare equal, so
            // they reuse the running server instead of rebinding.
            File canonical = newBooksRoot.getCanonicalFile();
            if (RUNNING.get() && port > 0 && booksRoot != null && booksRoot.equals(canonical)) {
                return port;
            }
            // Closing the old socket makes its blocked accept throw, which ends the old accept
            // loop.
            stopLocked();
            booksRoot = canonical;

            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            port = serverSocket.getLocalPort();
            RUNNING.set(true);

            Thread acceptThread = new Thread(() -> {
                // The loop exits when stopLocked clears RUNNING or closes the socket; a closed
                // socket makes accept throw, and the catch then breaks out.
                while (RUNNING.get() && serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        EXECUTOR.execute(() -> handleClient(client));
                    } catch (Exception ignored) {
                        break;
                    }
                }
            }, "sanford-asset-server");
            // As a daemon thread, the accept loop does not keep the process alive.
            acceptThread.setDaemon(true);
            acceptThread.start();
            return port;
        }
    }

    static String getBaseUrl() throws Exception {
        // If the server has no root yet, the current directory "." becomes the books root.
        File root = booksRoot != null ? booksRoot : new File(".");
        int p = ensureStarted(root);
        return "http://127.0.0.1:" + p + "/";
    }

    static void stop() {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    /**
     * Callers must hold LOCK; both stop and ensureStarted call this only inside the synchronized
     * block.
     */
    private static void stopLocked() {
        RUNNING.set(false);
        port = 0;
        booksRoot = null;
        RENDERED_PAGES.clear();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {}
            serverSocket = null;
        }
    }

    private static void handleClient(Socket client) {
        // Only the request line is read and the headers are ignored; any exception closes the
        // connection without a response, and try-with-resources closes the socket.
        try (
            Socket socket = client;
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            OutputStream out = socket.getOutputStream()
        ) {
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // For example, "GET /css/a.css?table=2 HTTP/1.1" gives the target
            // "/css/a.css?table=2", which is then split into the path "/css/a.css" and the query
            // "table=2".
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !"GET".equalsIgnoreCase(parts[0])) {
                writeText(out, 405, "text/plain; charset=utf-8", "Method not allowed");
                return;
            }
            String target = parts[1];
            String queryString = "";
            int queryStart = target.indexOf('?');
            if (queryStart >= 0) {
                queryString = target.substring(queryStart + 1);
                target = target.substring(0, queryStart);
            }
            // URLDecoder applies form decoding, so "%20" and "+" both become spaces; a malformed
            // escape throws, and the request is dropped silently.
            String assetPath = URLDecoder.decode(target, "UTF-8");
            while (assetPath.startsWith("/")) {
                assetPath = assetPath.substring(1);
            }
            if (assetPath.isEmpty()) {
                writeText(out, 400, "text/plain; charset=utf-8", "Missing asset path.");
                return;
            }
            // Rendered pages are checked first, so they take precedence over any store file with
            // the same relative path.
            byte[] rendered = RENDERED_PAGES.get(assetPath);
            if (rendered != null && rendered.length > 0) {
                writeBytes(out, "text/html; charset=utf-8", rendered);
                return;
            }
            SanfordAssetStore.AssetPayload payload = SanfordAssetStore.readAsset(booksRoot, assetPath);
            if (payload == null || payload.data == null || payload.data.length == 0) {
                writeText(out, 404, "text/plain; charset=utf-8", "Asset not found: " + assetPath);
                return;
            }
            byte[] bodyOut = payload.data;
            String tableParam = queryParam(queryString, "table");
            // tableParam is "" when the query has no table key; whatever is passed, the
            // transformed bytes are what get sent.
            bodyOut = SanfordAssetStore.applyDosingTableQueryToAssetBytes(assetPath, bodyOut, tableParam);
            String respHeader =
                "HTTP/1.1 200 OK\r\n" +
                "Content-Type: " + payload.mimeType + "\r\n" +
                "Content-Length: " + bodyOut.length + "\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Cache-Control: " + (tableParam.isEmpty() ? "public, max-age=3600" : "no-cache") + "\r\n" +
                "Connection: close\r\n\r\n";
            out.write(respHeader.getBytes(StandardCharsets.US_ASCII));
            out.write(bodyOut);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rendered pages are always sent as no-cache because registerRenderedHtml can replace them
     * under the same URL.
     */
    private static void writeBytes(OutputStream out, String contentType, byte[] body) throws Exception {
        String headers =
            "HTTP/1.1 200 OK\r\n" +
            "Content-Type: " + contentType + "\r\n" +
            "Content-Length: " + body.length + "\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static void writeText(OutputStream out, int code, String contentType, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Any code other than 404 or 405 gets "Bad Request"; the only other code passed in is 400.
        String statusText = code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed" : "Bad Request";
        String headers =
            "HTTP/1.1 " + code + " " + statusText + "\r\n" +
            "Content-Type: " + contentType + "\r\n" +
            "Content-Length: " + body.length + "\r\n" +
            "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Returns the first pair whose decoded key matches the name, ignoring case. For example,
     * "Table=%203&x=1" with name "table" yields "3" after decoding and trimming, and a bare
     * "table" with no "=" yields "".
     */
    private static String queryParam(String queryString, String name) {
        if (queryString == null || queryString.isEmpty() || name == null || name.isEmpty()) {
            return "";
        }
        String[] parts = queryString.split("&");
        for (String part : parts) {
            int eq = part.indexOf('=');
            String key = eq >= 0 ? part.substring(0, eq) : part;
            try {
                // If decoding the key fails, the raw key is compared instead.
                key = URLDecoder.decode(key, "UTF-8");
            } catch (Exception ignored) {}
            if (!name.equalsIgnoreCase(key)) continue;
            String value = eq >= 0 ? part.substring(eq + 1) : "";
            try {
                return URLDecoder.decode(value, "UTF-8").trim();
            } catch (Exception ex) {
                return value.trim();
            }
        }
        return "";
    }
}
