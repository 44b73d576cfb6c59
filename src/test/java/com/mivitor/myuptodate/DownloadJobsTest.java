/*
 * Drives the app's package download jobs through the books bridge against local HTTP servers, then
 * checks both the events and the files left under the storage root. A download writes
 * <id>.zip.partial under _downloads and is expected to end as <id>.zip. Pausing, stopping,
 * resuming and a server that ends early are each checked against that file's length and bytes. One
 * test extracts the finished archive into a book folder and deletes it again. The last checks that
 * an archive without package databases ends in a downloadError.
 */
package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * Builds a two-topic book and adds 160 KiB of random bytes from a fixed seed, so the archive
     * cannot shrink to a few kilobytes under compression and is the same on every run. It returns
     * the zip's bytes, with every entry placed under topFolder.
     */
    private static byte[] packageZip(String topFolder) throws Exception {
        File book = Fixtures.book(Fixtures.tempDir("pkg"), "cardio", "generic");
        byte[] padding = new byte[160 * 1024];
        new Random(7).nextBytes(padding);
        Files.write(new File(book, "padding.bin").toPath(), padding);
        return Files.readAllBytes(Fixtures.zip(book, new File(Fixtures.tempDir("zip"), "p.zip"), topFolder).toPath());
    }

    /**
     * Stands in for a download server whose first answer ends, cleanly, halfway through the length
     * it announced; a later request with "Range: bytes=N-" gets the rest.
     */
    private static ServerSocket cutShortServer(byte[] body) throws Exception {
        // Port 0 takes any free port and the loopback address keeps the server local; callers read
        // the port back from getLocalPort.
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            // Serves one request per connection until the test closes the socket; accept then
            // throws, the catch swallows it, and the loop condition ends the thread.
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    int start = 0;
                    // Reads headers up to the blank line that ends them; start stays 0 unless a
                    // Range header is present.
                    for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
                        if (line.toLowerCase(Locale.US).startsWith("range:")) {
                            // Keeps only the digits, so "Range: bytes=4096-" gives 4096; this
                            // works for open-ended ranges only, since a second number would be run
                            // together with the first.
                            start = Integer.parseInt(line.replaceAll("[^0-9]", ""));
                        }
                    }
                    // With a 200000-byte body, the first reply is 200 OK, and a request with
                    // bytes=100000- gets 206 with Content-Range bytes 100000-199999/200000.
                    String status = start == 0 ? "200 OK"
                        : "206 Partial Content\r\nContent-Range: bytes " + start + "-" + (body.length - 1) + "/" + body.length;
                    OutputStream out = client.getOutputStream();
                    // Content-Length announces every byte from start onward, so the first reply
                    // promises the whole body.
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (body.length - start) + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                    // The first reply writes only body.length / 2 bytes and then closes, which the
                    // client sees as a clean end of stream short of the announced length; ranged
                    // replies write the full remainder.
                    out.write(body, start, start == 0 ? body.length / 2 : body.length - start);
                } catch (Exception closed) {
                    // the test is over
                }
            }
        });
        // Daemon, so the serving thread never keeps the test JVM alive once the socket is closed.
        serving.setDaemon(true);
        serving.start();
        return server;
    }

    /**
     * Asks the app for a download's status; optString gives "" when the reply has no phase.
     */
    private static String phase(AppHarness app, String downloadId) throws Exception {
        return data(app.books("getDownloadStatus", "downloadId", downloadId)).optString("phase");
    }

    @Test
    public void packageIsDownloadedPausedResumedAndInstalled() throws Exception {
        AppHarness app = AppHarness.launch();
        app.listen("MivitorBooks", "downloadProgress");
        app.listen("MivitorBooks", "downloadError");
        // All file checks are made against the storage root the app reports, not a path built by
        // the test.
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        File partialFile = new File(root, "_downloads/dl1.zip.partial");
        byte[] body = packageZip("Cardio_2026/");
        try (PackageServer server = new PackageServer(body)) {
            // An empty url must be refused with invalid-payload.
            assertEquals("invalid-payload", rejection(app.books("downloadChunk", "downloadId", "dl1", "url", "")));
            String url = server.url("cardio.zip");
            data(app.books("downloadChunk", "downloadId", "dl1", "url", url, "title", "Cardiology package"));
            app.awaitEvent("downloadProgress", "phase", "downloading");
            // The server holds back the last byte, so the download is still running when it is paused.
            app.waitFor("all but the last byte of dl1", () -> partialFile.length() == body.length - 1);
            // Status polling must agree with the events while bytes are still arriving.
            assertEquals("downloading", phase(app, "dl1"));

            // Starting the download is expected to have started the foreground service. Building
            // the service from that same intent shows the notification it puts up, whose title
            // comes from the title passed to downloadChunk.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(DownloadForegroundService.class.getName(), started.getComponent().getClassName());
            DownloadForegroundService service = Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1).get();
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals("Cardiology package", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("0%", shown.extras.getString(Notification.EXTRA_TEXT));

            // After pausing, the partial file must keep every byte already received rather than
            // being truncated or restarted.
            data(app.books("pauseDownload", "downloadId", "dl1"));
            app.awaitEvent("downloadProgress", "phase", "paused");
            assertEquals("paused", phase(app, "dl1"));
            assertEquals(body.length - 1, partialFile.length());

            // Resuming passes the url again; release then lets the server send the byte it held
            // back, after which completion must report 100 percent.
            data(app.books("resumeDownload", "downloadId", "dl1", "url", url));
            server.release();
            JSONObject completed = app.awaitEvent("downloadProgress", "phase", "completed");
            assertEquals(100, completed.getInt("percent"));
            assertEquals("completed", phase(app, "dl1"));

            // A partial file that an earlier run left behind is resumed where it ends.
            Files.write(new File(root, "_downloads/dl3.zip.partial").toPath(), Arrays.copyOf(body, 4096));
            // dl3 was never started in this run, so resumeDownload alone must pick up the 4096
            // bytes already on disk.
            data(app.books("resumeDownload", "downloadId", "dl3", "url", url));
            File resumed = new File(root, "_downloads/dl3.zip");
            app.waitFor("dl3 to complete", resumed::isFile);
            // Comparing the whole file shows the ranged bytes were appended after the existing
            // 4096 rather than written over them.
            assertArrayEquals(body, Files.readAllBytes(resumed.toPath()));
            // starts records the byte offset at which each request to the server began. Only the
            // very first request, dl1's, may be 0, so dl1's resume used a range too; the last
            // request, dl3's, began at 4096.
            List<Integer> starts = server.starts;
            assertEquals("only the first request starts from zero", 0, starts.lastIndexOf(0));
            assertEquals(4096, (int) starts.get(starts.size() - 1));
        }

        // Extraction runs after the server is closed, working from the finished dl1.zip alone.
        data(app.books("unzipFile", "downloadId", "dl1", "folderName", "Cardio"));
        app.awaitEvent("downloadProgress", "phase", "extracted");
        // The zip's single top folder is expected to be flattened away, leaving its databases
        // directly in Cardio; the downloaded archive is removed once extracted.
        assertTrue(new File(root, "Cardio/content.db").isFile());
        assertFalse(new File(root, "Cardio/Cardio_2026").exists());
        assertFalse(new File(root, "_downloads/dl1.zip").exists());
        assertTrue(data(app.books("isBookOffline", "folderName", "Cardio")).getBoolean("ready"));

        // Deleting removes the whole book folder, and the offline flag follows it.
        data(app.books("deleteOfflineBook", "downloadId", "dl1", "folderName", "Cardio"));
        assertFalse(new File(root, "Cardio").exists());
        assertFalse(data(app.books("isBookOffline", "folderName", "Cardio")).getBoolean("ready"));
    }

    @Test
    public void bodyCutShortIsKeptForResume() throws Exception {
        AppHarness app = AppHarness.launch();
        app.listen("MivitorBooks", "downloadProgress");
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        // No top folder here, since this test never extracts.
        byte[] body = packageZip("");
        try (ServerSocket server = cutShortServer(body)) {
            data(app.books("downloadChunk", "downloadId", "dl4", "url", "http://127.0.0.1:" + server.getLocalPort() + "/p.zip"));
            // A body that ends early must be reported as paused, not as an error, with the half
            // that arrived kept as the partial file.
            app.awaitEvent("downloadProgress", "phase", "paused");
            assertEquals(body.length / 2, new File(root, "_downloads/dl4.zip.partial").length());
            assertFalse(new File(root, "_downloads/dl4.zip").exists());

            // No url is passed, so the job must reuse the one given to downloadChunk; the server
            // answers the ranged request with the second half.
            data(app.books("resumeDownload", "downloadId", "dl4"));
            app.awaitEvent("downloadProgress", "phase", "completed");
            assertArrayEquals(body, Files.readAllBytes(new File(root, "_downloads/dl4.zip").toPath()));
        }
    }

    @Test
    public void stoppedAndStaleDownloadsLeaveNothingBehind() throws Exception {
        AppHarness app = AppHarness.launch();
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        File partialFile = new File(root, "_downloads/dl2.zip.partial");
        try (PackageServer server = new PackageServer(packageZip(""))) {
            data(app.books("downloadChunk", "downloadId", "dl2", "url", server.url("p.zip")));
            // Once the download writes its file, stopping deletes it and nothing writes it again.
            app.waitFor("the first bytes of dl2", () -> partialFile.length() > 0);
            // The check follows at once, so the partial file must already be gone when
            // stopDownload answers.
            data(app.books("stopDownload", "downloadId", "dl2"));
            assertFalse(partialFile.exists());
        }
        // Once stopped, the status must no longer report the job as active.
        JSONObject status = data(app.books("getDownloadStatus", "downloadId", "dl2"));
        assertFalse(status.getBoolean("active"));

        File stale = new File(root, "_downloads/old.zip.partial");
        Files.write(stale.toPath(), new byte[] { 1, 2, 3 });
        // Only a lower bound is asserted, not an exact count; the stale file, which no job owns,
        // must be among those removed.
        assertTrue(data(app.books("clearIncompleteDownloads")).getInt("removed") >= 1);
        assertFalse(stale.exists());
    }

    @Test
    public void zipWithoutPackageDatabasesEndsInError() throws Exception {
        AppHarness app = AppHarness.launch();
        app.listen("MivitorBooks", "downloadError");
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        // A zip holding only a text file, placed straight where a finished download named bad
        // would be.
        File notes = Fixtures.tempDir("notes");
        Files.write(new File(notes, "readme.txt").toPath(), "no databases here".getBytes());
        Fixtures.zip(notes, new File(root, "_downloads/bad.zip"), "");

        // Extraction must fail with a downloadError carrying a message, leaving no Bad folder and
        // no offline flag.
        data(app.books("unzipFile", "downloadId", "bad", "folderName", "Bad"));
        assertNotNull(app.awaitEvent("downloadError", "downloadId", "bad").getString("message"));
        assertFalse(new File(root, "Bad").exists());
        assertFalse(data(app.books("isBookOffline", "folderName", "Bad")).getBoolean("ready"));
    }
}
