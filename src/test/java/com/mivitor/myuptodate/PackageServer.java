package com.mivitor.myuptodate;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Serves one file on loopback, slowly, honouring "Range: bytes=N-" as a download server would. */
public final class PackageServer implements AutoCloseable {
    private final HttpServer server;

    public PackageServer(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = start; offset < body.length; offset += 4096) {
                    out.write(body, offset, Math.min(4096, body.length - offset));
                    out.flush();
                    Thread.sleep(15);
                }
            } catch (Exception closedByClient) {
                // the app paused or stopped the download
            }
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
