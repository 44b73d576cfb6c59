package com.mivitor.myuptodate;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Serves one file on loopback, slowly, honouring "Range: bytes=N-" as a download server would.
 * It holds back the last byte until {@link #release()}, so a test decides when a download can end.
 */
public final class PackageServer implements AutoCloseable {
    /** Where each request started: 0, or the offset its Range asked for. */
    public final List<Integer> starts = new CopyOnWriteArrayList<>();
    private final CountDownLatch lastByte = new CountDownLatch(1);
    private final HttpServer server;

    public PackageServer(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            starts.add(start);
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
            int held = body.length - 1;
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = start; offset < held; offset += 4096) {
                    out.write(body, offset, Math.min(4096, held - offset));
                    out.flush();
                    Thread.sleep(15);
                }
                lastByte.await();
                out.write(body, held, 1);
            } catch (Exception closedByClient) {
                // the app paused or stopped the download
            }
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Sends the last byte, to this request and every later one. */
    public void release() {
        lastByte.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
