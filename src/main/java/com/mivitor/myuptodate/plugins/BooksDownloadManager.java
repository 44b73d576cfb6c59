/*
 * Downloads book zip archives over HTTP with byte-range resume, then extracts them into offline
 * package folders, reporting progress as JSON events and keeping a foreground service running
 * meanwhile. Static maps keyed by download id hold the state shared across threads: TASKS holds
 * each download worker, PENDING_EXTRACT_IDS marks finished zips on disk, and ACTIVE_EXTRACT_IDS,
 * EXTRACT_FUTURES and EXTRACT_PERCENT track running extractions. startDownload or resumeDownload
 * puts a DownloadTask on the shared pool; it writes a ".partial" file, renames it to ".zip" when
 * done and marks the id pending. A separate unzipFile call extracts into a ".updating" staging
 * folder, checks the result and swaps it into place, keeping a ".previous" backup until the swap
 * succeeds. stopDownload, deleteOfflineBook and clearIncompleteDownloads remove files and map
 * entries, and the foreground service is stopped only when no task, pending id or running
 * extraction is left.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.os.PowerManager;

import com.mivitor.myuptodate.DownloadForegroundService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.json.JSONObject;

/**
 * Background download manager for book zips.
 *
 * Downloads are handled in a worker thread and progress is pushed back
 * through a ProgressEmitter. Supports pause/resume/stop by downloadId.
 */
public final class BooksDownloadManager {

    /** Wake lock timeout for downloads and extraction (4 h). */
    private static final long WAKE_LOCK_TIMEOUT_MS = 4L * 60L * 60L * 1000L;

    /**
     * Receives every event this class sends, on the worker thread that produced it. Progress
     * events carry downloadId, bytesDownloaded, totalBytes, percent and phase; error events carry
     * only downloadId and message, so a listener can tell them apart by the presence of "message".
     */
    public interface ProgressEmitter {
        void emit(JSONObject event);
    }

    /**
     * unzipFile reports its outcome here: onComplete after the package is installed or found
     * already extracted, onError with the user-facing message built by humanizeZipFailureMessage.
     * Callers that join an extraction already running for the same id get the outcome of that run.
     */
    public interface CompletionCallback {
        void onComplete();
        void onError(String message);
    }

    /**
     * A cached pool gives each download and each extraction its own thread, so a long download
     * never blocks an extraction. A DownloadTask may be submitted to it again on every resume.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * One DownloadTask per download id. Entries are removed when a download completes, fails for a
     * non-network reason, is stopped or is swept by clearIncompleteDownloads; a paused task stays
     * here so resume can find it.
     */
    private static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<>();
    /** Download ids whose zip is on disk waiting for extraction. */
    private static final Set<String> PENDING_EXTRACT_IDS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Ids whose extraction worker is running right now. While it is non-empty,
     * clearIncompleteDownloads leaves every ".updating" folder in place and
     * hasRetainedDownloadTask keeps the foreground service alive.
     */
    private static final Set<String> ACTIVE_EXTRACT_IDS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * One future per id, so a second unzipFile call for the same id attaches to the running
     * extraction instead of extracting the same zip twice into the same staging folder.
     */
    private static final Map<String, CompletableFuture<Void>> EXTRACT_FUTURES = new ConcurrentHashMap<>();
    /**
     * Last extraction percent per id, clamped to 0..99 while running and set to 100 only just
     * before the entry is removed; getDownloadStatus reads it for the "extracting" phase.
     */
    private static final Map<String, Integer> EXTRACT_PERCENT = new ConcurrentHashMap<>();

    private BooksDownloadManager() {}

    /**
     * Starts or rejoins the download for an id. A live task is reused and only given the new
     * emitter. Without one, the disk decides: a zip that already looks usable is reported as
     * completed with no network traffic, a zip that exists but is unusable makes the call throw,
     * and otherwise storage is checked and a new task is started that resumes from any partial
     * file.
     */
    public static void startDownload(
            Context context,
            String downloadId,
            String url,
            long expectedBytes,
            long requiredDiskBytes,
            String displayTitle,
            ProgressEmitter emitter
    ) {
        String normalizedTitle = normalizeTitle(displayTitle, downloadId);
        DownloadTask existing = TASKS.get(downloadId);
        // A task that is stopped but still in TASKS does not count; the code falls through and the
        // new task put in TASKS below replaces it.
        if (existing != null && !existing.isStopped()) {
            existing.attachEmitter(emitter);
            // A paused task is restarted through resume; a running one only gets the notification
            // refreshed and its current progress sent to the new emitter, so a reopened screen
            // catches up at once.
            if (existing.isPaused()) {
                existing.resume(emitter);
            } else {
                beginForeground(context, downloadId, existing.getDisplayTitle(), existing.getProgressPercent());
                existing.emitCurrentProgress();
            }
            return;
        }

        File root = BooksStorageHelper.resolveWritableFileRoot(context);
        BooksStorageHelper.ensureDownloadsDir(root);
        File zipFile = findDownloadZip(root, downloadId);
        // The partial file is probed first in the canonical "_downloads" folder and then next to
        // whatever zip findDownloadZip located; its size is used only to seed the notification
        // percent.
        File partialProbe = new File(new File(root, "_downloads"), downloadId + ".zip.partial");
        if (!partialProbe.exists()) {
            partialProbe = new File(zipFile.getAbsolutePath() + ".partial");
        }

        // A zip already on disk that passes isZipReadyForExtract counts as a finished download:
        // the id is marked pending extraction and a "completed" event is sent. When expectedBytes
        // is 0 or less, the zip size is reported as the total so the event is not a 100% of zero.
        if (isZipReadyForExtract(zipFile)) {
            markPendingExtract(downloadId);
            beginForeground(context, downloadId, normalizedTitle, 100);
            emitProgress(
                    emitter,
                    downloadId,
                    zipFile.length(),
                    expectedBytes > 0L ? expectedBytes : zipFile.length(),
                    100,
                    "completed"
            );
            return;
        }

        // A zip that exists but failed the readiness check is not overwritten or resumed; the call
        // throws so the caller can tell the user to clear incomplete files first.
        if (zipFile.exists()) {
            throw new IllegalStateException(
                    "فایل zip روی دستگاه قابل استفاده نیست. دکمه «پاکسازی فایل‌های ناقص» را "
                            + "بزنید و دوباره Download کنید."
            );
        }

        long requiredBytes = BooksStorageHelper.estimateRequiredStorageBytes(
                expectedBytes,
                requiredDiskBytes,
                "download"
        );
        BooksStorageHelper.ensureStorageAvailable(context, requiredBytes);
        long partialProbeBytes = partialProbe.exists() ? partialProbe.length() : 0L;
        // Seeds the notification from bytes already on disk. Example: a 30 MB partial of a 120 MB
        // expected size starts the notification at 25%, and an unknown expected size gives 0.
        beginForeground(
                context,
                downloadId,
                normalizedTitle,
                partialProbeBytes > 0L ? calcPercent(partialProbeBytes, expectedBytes) : 0
        );

        // The task's own partial path is the zip path plus ".partial", so it writes next to the
        // zip that findDownloadZip chose, normally the canonical "_downloads" copy.
        DownloadTask task = new DownloadTask(
                context,
                downloadId,
                url,
                zipFile,
                expectedBytes,
                normalizedTitle,
                emitter
        );
        // The task goes into TASKS before it is submitted, so a status query, pause or stop that
        // arrives while the thread is starting already finds it.
        TASKS.put(downloadId, task);
        EXECUTOR.execute(task);
    }

    public static void startDownload(
            Context context,
            String downloadId,
            String url,
            long expectedBytes,
            ProgressEmitter emitter
    ) {
        // Convenience overload with no storage requirement beyond the expected size and no title;
        // normalizeTitle then falls back to the download id.
        startDownload(context, downloadId, url, expectedBytes, 0L, "", emitter);
    }

    public static void startDownload(
            Context context,
            String downloadId,
            String url,
            long expectedBytes,
            String displayTitle,
            ProgressEmitter emitter
    ) {
        // Same as above but keeps the caller's title for the notification and for the task.
        startDownload(context, downloadId, url, expectedBytes, 0L, displayTitle, emitter);
    }

    /** Download status for a download id (paused / active / idle). */
    public static JSONObject getDownloadStatus(Context context, String downloadId) {
        // Builds the status object; every path returns it, including a partly filled one when
        // something throws inside the try.
        JSONObject status = new JSONObject();
        try {
            // A null or blank id yields only {"active": false}, with no phase or byte counts.
            if (downloadId == null || downloadId.trim().isEmpty()) {
                status.put("active", false);
                return status;
            }
            String id = downloadId.trim();
            DownloadTask task = TASKS.get(id);
            // A task still in TASKS answers for itself, even a stopped one, which then reports
            // "active": false.
            if (task != null) {
                return task.toStatusJson();
            }

            // With no task, status is rebuilt from files: partial size is preferred and the zip
            // size is used only when no partial bytes exist.
            File root = BooksStorageHelper.resolveWritableFileRoot(context);
            File zipFile = findDownloadZip(root, id);
            File partialFile = new File(new File(root, "_downloads"), id + ".zip.partial");
            if (!partialFile.exists()) {
                partialFile = new File(zipFile.getAbsolutePath() + ".partial");
            }
            long downloaded = partialFile.exists() ? partialFile.length() : 0L;
            if (downloaded <= 0L && zipFile.exists()) {
                downloaded = zipFile.length();
            }
            status.put("bytesDownloaded", downloaded);

            // A running extraction is checked before the zip itself, since the zip still exists
            // during extraction and would otherwise report "completed" at 100.
            if (ACTIVE_EXTRACT_IDS.contains(id)) {
                status.put("active", true);
                status.put("totalBytes", Math.max(downloaded, zipFile.exists() ? zipFile.length() : 0L));
                status.put(
                        "percent",
                        EXTRACT_PERCENT.getOrDefault(id, 0)
                );
                status.put("phase", "extracting");
                return status;
            }
            // A usable zip with no task means the download finished and waits for extraction.
            if (zipFile.exists() && isZipReadyForExtract(zipFile)) {
                status.put("active", true);
                status.put("totalBytes", zipFile.length());
                status.put("percent", 100);
                status.put("phase", "completed");
                return status;
            }
            // Leftover partial bytes with no task are reported as an active paused download so the
            // UI can offer resume; this branch sets no totalBytes key.
            if (downloaded > 0L) {
                status.put("active", true);
                status.put("phase", "paused");
                return status;
            }
            status.put("active", false);
            status.put("phase", "paused");
        } catch (Exception ignored) {
            // best-effort status
        }
        return status;
    }

    /**
     * Pausing keeps the task in TASKS and keeps its partial file, so a later resume continues from
     * the same byte offset. An unknown id is ignored.
     */
    public static void pauseDownload(Context context, String downloadId) {
        DownloadTask task = TASKS.get(downloadId);
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Same pause without a context; the task updates its notification with its own application
     * context.
     */
    public static void pauseDownload(String downloadId) {
        DownloadTask task = TASKS.get(downloadId);
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Resumes by id. A live task is restarted and given the new emitter. With no task, a non-blank
     * url runs the whole startDownload path, which continues from any partial file through a Range
     * request. Without a url there is nothing to restart, so only an error event is sent and no
     * file is touched.
     */
    public static void resumeDownload(
            Context context,
            String downloadId,
            String url,
            long expectedBytes,
            long requiredDiskBytes,
            String displayTitle,
            ProgressEmitter emitter
    ) {
        DownloadTask existing = TASKS.get(downloadId);
        if (existing != null) {
            // The notification is raised before resume so the service is in the foreground before
            // the worker thread is resubmitted.
            beginForeground(
                    context,
                    downloadId,
                    existing.getDisplayTitle(),
                    existing.getProgressPercent()
            );
            existing.resume(emitter);
            return;
        }

        if (url != null && !url.trim().isEmpty()) {
            startDownload(context, downloadId, url.trim(), expectedBytes, requiredDiskBytes, displayTitle, emitter);
            return;
        }

        // Only the canonical "_downloads" location is probed here; both outcomes send the same
        // error event.
        File root = BooksStorageHelper.resolveWritableFileRoot(context);
        File zipFile = new File(new File(root, "_downloads"), downloadId + ".zip");
        File partialFile = new File(zipFile.getAbsolutePath() + ".partial");
        if (partialFile.exists() && partialFile.length() > 0L) {
            emitError(emitter, downloadId, "Download session not found");
            return;
        }
        emitError(emitter, downloadId, "Download session not found");
    }

    public static void resumeDownload(
            Context context,
            String downloadId,
            String displayTitle,
            ProgressEmitter emitter
    ) {
        // Resume without a url: only an existing task can be restarted; otherwise the caller gets
        // the "Download session not found" error.
        resumeDownload(context, downloadId, "", 0L, 0L, displayTitle, emitter);
    }

    /**
     * Full stop: the task is removed from TASKS first so it cannot be rejoined, then flagged; the
     * read loop sees the flag on its next pass. Zip and partial files are deleted here at once,
     * and the worker also deletes its own files in its finally block once it sees the flag.
     */
    public static void stopDownload(Context context, String downloadId) {
        DownloadTask task = TASKS.remove(downloadId);
        if (task != null) {
            task.stop();
        }
        // The pending mark is cleared so the id no longer keeps the foreground service alive.
        clearPendingExtract(downloadId);
        deleteDownloadArtifacts(context, downloadId);
        stopForegroundIfIdle(context);
    }

    /**
     * Removes the zip and partial file for an id from all three download folders; a blank id does
     * nothing.
     */
    private static void deleteDownloadArtifacts(Context context, String downloadId) {
        if (downloadId == null || downloadId.trim().isEmpty()) {
            return;
        }
        String id = downloadId.trim();
        File root = BooksStorageHelper.resolveWritableFileRoot(context);
        deleteQuietly(new File(new File(root, "_downloads"), id + ".zip"));
        deleteQuietly(new File(new File(root, "_downloads"), id + ".zip.partial"));
        deleteQuietly(new File(new File(root, "downloads_"), id + ".zip"));
        deleteQuietly(new File(new File(root, "downloads_"), id + ".zip.partial"));
        deleteQuietly(new File(new File(root, "downloads"), id + ".zip"));
        deleteQuietly(new File(new File(root, "downloads"), id + ".zip.partial"));
        // findDownloadZip never returns null, and after the deletes above it normally points at a
        // file that no longer exists, so these two calls then do nothing.
        File located = findDownloadZip(root, id);
        if (located != null) {
            deleteQuietly(located);
            deleteQuietly(new File(located.getAbsolutePath() + ".partial"));
        }
    }

    /**
     * Lighter stop: flags and removes the task only. Pending marks, the foreground service and
     * files are left alone; the worker's finally block deletes the task's own partial and zip once
     * it notices the flag.
     */
    public static void stopDownload(String downloadId) {
        DownloadTask task = TASKS.remove(downloadId);
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Deletes interrupted download artifacts and rolls back unfinished offline installs.
     */
    public static int clearIncompleteDownloads(Context context) {
        // Returns how many files or folders were removed or restored.
        File root = BooksStorageHelper.resolveWritableFileRoot(context);
        int cleaned = 0;
        // Iterates over a copy because clearPendingExtract removes from the set; ids being
        // extracted right now keep their mark.
        for (String pendingId : new HashSet<>(PENDING_EXTRACT_IDS)) {
            if (!ACTIVE_EXTRACT_IDS.contains(pendingId)) {
                clearPendingExtract(pendingId);
            }
        }

        // Any ".zip" or ".partial" file counts, including finished zips still waiting for
        // extraction, so this also discards downloads that completed but were never extracted.
        String[] downloadFolders = {"_downloads", "downloads_", "downloads"};
        for (String folderName : downloadFolders) {
            File dir = new File(root, folderName);
            if (!dir.isDirectory()) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child == null || !child.isFile()) {
                    continue;
                }
                String name = child.getName();
                if (!isIncompleteDownloadFileName(name)) {
                    continue;
                }
                String id = downloadIdFromIncompleteFileName(name);
                DownloadTask task = id.isEmpty() ? null : TASKS.get(id);
                // Files of a task that is actively downloading are skipped; a paused or
                // finished-but-retained task is stopped and dropped below before its file is
                // deleted.
                if (task != null && task.isActiveDownloading()) {
                    continue;
                }
                if (!id.isEmpty() && ACTIVE_EXTRACT_IDS.contains(id)) {
                    continue;
                }
                // Removing and stopping the task first keeps a later resume from writing to a
                // partial file that is about to be deleted.
                if (task != null) {
                    TASKS.remove(id);
                    task.stop();
                }
                // Only successful deletes are counted.
                if (child.delete()) {
                    cleaned++;
                }
            }
        }

        File[] rootChildren = root.listFiles();
        if (rootChildren != null) {
            for (File child : rootChildren) {
                if (child == null || !child.isDirectory()) {
                    continue;
                }
                String name = child.getName();
                // Staging folders are not tied to a download id here, so while any extraction is
                // running none of them is touched.
                if (name.endsWith(".updating")) {
                    if (!ACTIVE_EXTRACT_IDS.isEmpty()) {
                        continue;
                    }
                    deleteQuietly(child);
                    cleaned++;
                    continue;
                }
                // A ".previous" backup is left behind when a package swap was interrupted. If the
                // live folder exists, the backup is dropped; if not, the backup is renamed back.
                // Example: "Book.previous" with no "Book" folder becomes "Book" again.
                if (name.endsWith(".previous")) {
                    String originalName = name.substring(0, name.length() - ".previous".length());
                    File originalDir = new File(root, originalName);
                    if (originalDir.exists()) {
                        deleteQuietly(child);
                        cleaned++;
                    } else if (child.renameTo(originalDir)) {
                        cleaned++;
                    }
                }
            }
        }

        // After the sweep nothing may be left to keep the service alive, so it is stopped if idle.
        stopForegroundIfIdle(context);
        return cleaned;
    }

    /**
     * The ".zip.partial" case is already covered by ".partial"; blank names never count.
     */
    private static boolean isIncompleteDownloadFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return name.endsWith(".zip")
                || name.endsWith(".zip.partial")
                || name.endsWith(".partial");
    }

    /**
     * The longer suffix must be tested first. Example: "abc.zip.partial" gives "abc"; testing
     * ".partial" first would give "abc.zip", which matches no task. Names with none of the
     * suffixes give "".
     */
    private static String downloadIdFromIncompleteFileName(String name) {
        if (name.endsWith(".zip.partial")) {
            return name.substring(0, name.length() - ".zip.partial".length());
        }
        if (name.endsWith(".partial")) {
            return name.substring(0, name.length() - ".partial".length());
        }
        if (name.endsWith(".zip")) {
            return name.substring(0, name.length() - ".zip".length());
        }
        return "";
    }

    /**
     * Locates the zip for an id and never returns null. Among "_downloads", "downloads_" and
     * "downloads", the largest non-empty id.zip wins and is moved to the canonical
     * "_downloads/id.zip". Example: a 10 MB copy in "downloads" and a 4 MB one in "_downloads"
     * leads to the 4 MB file being deleted and the 10 MB one renamed into its place. If a rename
     * fails, the file is returned where it lies.
     */
    private static File findDownloadZip(File root, String downloadId) {
        if (root == null || downloadId == null || downloadId.trim().isEmpty()) {
            // An unusable root or id gets a placeholder path, relative to "." when root is null,
            // so callers can still call exists() without a null check.
            return new File(new File(root == null ? new File(".") : root, "_downloads"), "missing.zip");
        }
        String id = downloadId.trim();
        String[] candidateDirs = {"_downloads", "downloads_", "downloads"};
        File bestZip = null;
        for (String dirName : candidateDirs) {
            File candidate = new File(new File(root, dirName), id + ".zip");
            if (candidate.isFile() && candidate.length() > 0L) {
                if (bestZip == null || candidate.length() > bestZip.length()) {
                    bestZip = candidate;
                }
            }
        }
        // With no zip found, the canonical path is returned even though it does not exist yet;
        // callers use it as the target for a new download.
        if (bestZip == null) {
            return new File(new File(root, "_downloads"), id + ".zip");
        }
        try {
            BooksStorageHelper.ensureDownloadsDir(root);
            File canonical = new File(new File(root, "_downloads"), id + ".zip");
            if (!bestZip.equals(canonical)) {
                if (!canonical.exists()) {
                    if (!bestZip.renameTo(canonical)) {
                        return bestZip;
                    }
                } else if (bestZip.length() > canonical.length()) {
                    canonical.delete();
                    if (!bestZip.renameTo(canonical)) {
                        return bestZip;
                    }
                }
            }
            return canonical;
        } catch (Exception ignored) {
            return bestZip;
        }
    }

    /**
     * Extracts the zip for an id into a live package folder. Concurrent calls for one id are
     * merged through EXTRACT_FUTURES. The work runs on the pool: find the zip, choose a folder
     * name, extract into "<folder>.updating", verify, swap it in, delete the zip. The callback and
     * the future both carry the outcome, and a failure keeps the zip pending so extraction can be
     * retried.
     */
    public static void unzipFile(
            Context context,
            String downloadId,
            String displayTitle,
            long extractEstimateBytes,
            ProgressEmitter emitter,
            CompletionCallback callback
    ) {
        String id = downloadId == null ? "" : downloadId.trim();
        // Fails through the callback synchronously, on the caller's thread.
        if (id.isEmpty()) {
            callback.onError("Invalid download id");
            return;
        }
        // When an extraction for this id is already running, this caller just waits for it: its
        // callback runs when the running future finishes, with the innermost cause's message.
        CompletableFuture<Void> active = EXTRACT_FUTURES.get(id);
        if (active != null && !active.isDone()) {
            active.whenComplete((ignored, error) -> {
                if (error != null) {
                    Throwable cause = error;
                    while (cause.getCause() != null && cause.getCause() != cause) {
                        cause = cause.getCause();
                    }
                    String message = cause.getMessage();
                    callback.onError(message == null ? "Extraction failed" : message);
                } else {
                    callback.onComplete();
                }
            });
            return;
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        // putIfAbsent closes the gap between the get above and registration: if two calls arrive
        // together, only one installs its future and runs; the other attaches to the winner.
        CompletableFuture<Void> previous = EXTRACT_FUTURES.putIfAbsent(id, future);
        if (previous != null && !previous.isDone()) {
            previous.whenComplete((ignored, error) -> {
                if (error != null) {
                    Throwable cause = error;
                    while (cause.getCause() != null && cause.getCause() != cause) {
                        cause = cause.getCause();
                    }
                    String message = cause.getMessage();
                    callback.onError(message == null ? "Extraction failed" : message);
                } else {
                    callback.onComplete();
                }
            });
            return;
        }
        // A finished future can still be in the map if its worker has not reached its finally
        // block yet; it is overwritten so this call owns the id.
        if (previous != null && previous.isDone()) {
            EXTRACT_FUTURES.put(id, future);
        }
        // Marked active and pending before the worker starts, so status queries report
        // "extracting" and cleanup leaves the files alone from this point on.
        ACTIVE_EXTRACT_IDS.add(id);
        markPendingExtract(id);

        EXECUTOR.execute(() -> {
            // A partial wake lock covers the whole extraction and is released in finally whatever
            // the outcome.
            PowerManager.WakeLock wakeLock = acquireExtractWakeLock(context);
            File zipFile = null;
            File stagingDir = null;
            try {
                File root = BooksStorageHelper.resolveWritableFileRoot(context);
                zipFile = findDownloadZip(root, id);
                String folderName = resolveExtractFolderName(displayTitle, id, zipFile);
                if (folderName.isEmpty()) {
                    throw new IllegalStateException("Invalid book folder name");
                }
                File targetDir = new File(root, folderName);
                // Extraction never writes into the live folder directly; the sibling staging
                // folder is swapped in only after it passes verification.
                stagingDir = new File(root, folderName + ".updating");
                // A missing zip is still a success when the target folder is already extracted,
                // which covers a repeated call after an earlier run finished; progress is reported
                // as 1 of 1 bytes.
                if (!zipFile.exists()) {
                    if (BooksStorageHelper.isBookExtracted(context, folderName)) {
                        clearPendingExtract(id);
                        TASKS.remove(id);
                        emitProgress(emitter, id, 1, 1, 100, "extracted");
                        stopForegroundIfIdle(context);
                        future.complete(null);
                        callback.onComplete();
                        return;
                    }
                    throw new IllegalStateException("Zip file not found");
                }
                // Both checks must fail before giving up; if isCompleteZipFile rejects the file,
                // canOpenZipForExtract gets a second look with its library fallbacks.
                if (!isCompleteZipFile(zipFile, 0L) && !canOpenZipForExtract(zipFile)) {
                    throw new IllegalStateException(
                            "فایل zip باز نشد. اگر WinRAR آن را باز می‌کند، اپ را کامل ببندید و دوباره Download بزنید."
                    );
                }
                final long zipFileSize = zipFile.length();
                // The total in every extracting event is the zip size on disk, while the done
                // count comes from the extractor's own progress callback.
                long displayTotal = zipFileSize;

                beginForeground(context, id, normalizeTitle(folderName, id), 0);
                EXTRACT_PERCENT.put(id, 0);
                // Leftovers from an earlier failed run are removed so stale files cannot mix with
                // the new extraction.
                deleteQuietly(stagingDir);
                if (!stagingDir.mkdirs() && !stagingDir.isDirectory()) {
                    throw new IllegalStateException("Could not create staging folder for extraction");
                }
                emitProgress(
                        emitter,
                        id,
                        0,
                        displayTotal,
                        0,
                        "extracting"
                );
                // Returns the number of bytes written; the progress callback clamps the stored
                // percent to 0..99 so status never shows 100 before the swap, while the emitted
                // event carries the extractor's raw percent.
                long extractedBytes = ZipExtractUtil.extractFlattened(
                        zipFile,
                        stagingDir,
                        folderName,
                        (done, percent) -> {
                            EXTRACT_PERCENT.put(id, Math.max(0, Math.min(99, percent)));
                            emitProgress(emitter, id, done, displayTotal, percent, "extracting");
                            updateForeground(context, id, normalizeTitle(folderName, id), percent);
                        }
                );
                // Extracting nothing is treated as a failure so an empty staging folder never
                // replaces the live package.
                if (extractedBytes <= 0L) {
                    throw new IllegalStateException("No files were extracted from the zip (empty strip/extract).");
                }
                // Verification may move a nested package up into the staging root, so it has to
                // run before the swap; a throw here leaves the live package untouched.
                verifyExtractedPackage(stagingDir);
                replaceLivePackage(targetDir, stagingDir);
                SanfordAssetStore.promoteDbFromExtract(root, targetDir);

                // The zip is deleted only after the new package is in place; this success path
                // does not check the result of the delete.
                zipFile.delete();
                TASKS.remove(id);
                clearPendingExtract(id);
                EXTRACT_PERCENT.put(id, 100);
                emitProgress(emitter, id, displayTotal, displayTotal, 100, "extracted");
                // This call still sees the id in ACTIVE_EXTRACT_IDS and so cannot stop the
                // service; the call in finally, after the id is removed, is the one that can.
                stopForegroundIfIdle(context);
                future.complete(null);
                callback.onComplete();
            } catch (Exception e) {
                // Classified from the original exception before cleanup runs, because the message
                // is replaced by humanizeZipFailureMessage below.
                boolean corruptZip = isCorruptZipContentError(e);
                if (stagingDir != null) {
                    try {
                        deleteQuietly(stagingDir);
                    } catch (Exception ignored) {
                        // best-effort cleanup
                    }
                }
                TASKS.remove(id);
                // If the zip still exists, the id stays pending so the user can retry extraction
                // without downloading again; otherwise nothing is left to extract.
                if (zipFile != null && zipFile.exists()) {
                    markPendingExtract(id);
                } else {
                    clearPendingExtract(id);
                }
                String msg = humanizeZipFailureMessage(e);
                // The appended hint itself contains "پاکسازی", so this check keeps it from being
                // added to a message that already carries it.
                if (corruptZip && msg != null && !msg.contains("پاکسازی")) {
                    msg = msg
                            + " دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید.";
                }
                emitError(emitter, id, msg);
                stopForegroundIfIdle(context);
                // The future fails with the final message, so callers that attached to it earlier
                // receive the same text as this callback.
                future.completeExceptionally(new IllegalStateException(msg));
                callback.onError(msg);
            } finally {
                releaseExtractWakeLock(wakeLock);
                ACTIVE_EXTRACT_IDS.remove(id);
                EXTRACT_PERCENT.remove(id);
                // The two-argument remove drops the entry only if it still maps to this run's
                // future, so a newer registration for the id is not lost.
                EXTRACT_FUTURES.remove(id, future);
                stopForegroundIfIdle(context);
            }
        });
    }

    /**
     * Returns null instead of throwing when the power service is missing or acquisition fails. The
     * lock is not reference counted, so a single release frees it, and its 4-hour timeout frees it
     * even if release is never reached.
     */
    private static PowerManager.WakeLock acquireExtractWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return null;
            }
            PowerManager.WakeLock lock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Mivitor::ExtractWakeLock"
            );
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MS);
            return lock;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null-tolerant and checks isHeld, since the lock may already have expired after its timeout.
     */
    private static void releaseExtractWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
            // best-effort
        }
    }

    /**
     * UpToDate downloads use an opaque product id (e.g. 5765743f034da2068428e380).
     * The package folder then comes from info.json folderName or the zip root folder.
     */
    private static String resolveExtractFolderName(String displayTitle, String downloadId, File zipFile) {
        // A usable title wins. A title that is empty, equals the id or is 24 hex characters is not
        // a real name, so the zip is probed for one instead.
        String candidate = BooksStorageHelper.safeFolderName(displayTitle);
        boolean needsZipProbe = candidate.isEmpty()
                || candidate.equals(downloadId)
                || looksLikeMongoObjectId(candidate);
        if (needsZipProbe) {
            String fromZip = peekZipPreferredFolderName(zipFile);
            if (fromZip != null && !fromZip.isEmpty()) {
                candidate = fromZip;
                // A trailing "_" plus 5 to 8 digits is cut from the name found in the zip.
                // Example: "Harrison_2024001" becomes "Harrison"; "Book_12" stays as it is since
                // it has only 2 digits.
                int underscore = candidate.lastIndexOf('_');
                if (underscore > 0 && candidate.substring(underscore + 1).matches("\\d{5,8}")) {
                    candidate = candidate.substring(0, underscore);
                }
                candidate = BooksStorageHelper.safeFolderName(candidate);
            } else if (looksLikeMongoObjectId(candidate) || candidate.equals(downloadId) || candidate.isEmpty()) {
                if ("5765743f034da2068428e380".equals(downloadId)) {
                    candidate = "UpToDate";
                }
            }
        }
        return candidate;
    }

    private static boolean looksLikeMongoObjectId(String value) {
        // True for exactly 24 characters from 0-9 and a-f in either case, with nothing else in the
        // string.
        return value != null && value.matches("(?i)^[a-f0-9]{24}$");
    }

    /** Reads folderName from the first info.json, else the single zip root folder name. */
    private static String peekZipPreferredFolderName(File zipFile) {
        // Two strategies in order: the folderName value from the first info.json entry, else the
        // single top-level name of the archive. Returns null when neither yields a name or the zip
        // cannot be opened.
        if (zipFile == null || !zipFile.isFile()) {
            return null;
        }
        try (ZipFile zf = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslashes are turned into forward slashes so archives written with either
                // separator are treated alike.
                String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
                if (!name.endsWith("info.json") || entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zf.getInputStream(entry)) {
                    // One read into a buffer of 256 to 8192 bytes. An unknown entry size (-1)
                    // gives 256; a 100-byte entry also gets 256 and a 50 KB entry 8192. A
                    // folderName key beyond the first read is not seen.
                    byte[] buf = new byte[Math.min(8192, (int) Math.max(entry.getSize(), 256L))];
                    int len = in.read(buf);
                    if (len <= 0) {
                        break;
                    }
                    String json = new String(buf, 0, len, StandardCharsets.UTF_8);
                    // Plain text search, not a JSON parse: find the key, then the first quote
                    // after the following colon, then the next quote; the text between them is the
                    // value.
                    int idx = json.indexOf("\"folderName\"");
                    if (idx < 0) {
                        break;
                    }
                    int start = json.indexOf('"', json.indexOf(':', idx) + 1);
                    int end = start >= 0 ? json.indexOf('"', start + 1) : -1;
                    if (start >= 0 && end > start) {
                        String fromJson = json.substring(start + 1, end).trim();
                        if (!fromJson.isEmpty()) {
                            return fromJson;
                        }
                    }
                } catch (Exception ignored) {
                    // try zip root fallback
                }
                // Only the first info.json entry is tried; whatever it gives, the search moves on
                // to the root-folder fallback.
                break;
            }
            // Collects distinct top-level names, skipping "__MACOSX" and a root info.json. Files
            // at the root count as names too, so an archive with "X/..." plus a root "a.db" has
            // two names and yields null.
            Set<String> topFolders = new LinkedHashSet<>();
            entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name == null) {
                    continue;
                }
                name = name.replace('\\', '/');
                if (name.startsWith("__MACOSX/") || name.isEmpty()) {
                    continue;
                }
                int slash = name.indexOf('/');
                String top = slash >= 0 ? name.substring(0, slash) : name;
                if (!top.isEmpty() && !top.equalsIgnoreCase("info.json")) {
                    topFolders.add(top);
                }
            }
            if (topFolders.size() == 1) {
                return topFolders.iterator().next();
            }
        } catch (Exception ignored) {
            // unreadable zip handled later
        }
        return null;
    }

    /**
     * Swap live package only after staging is fully verified.
     */
    private static void replaceLivePackage(File targetDir, File stagingDir) throws Exception {
        // Order of the swap: drop any stale backup, move the live folder to "<name>.previous",
        // move staging into the live name, then drop the backup. If the process dies between the
        // moves, clearIncompleteDownloads renames the backup back.
        if (stagingDir == null || !stagingDir.isDirectory()) {
            throw new IllegalStateException("Staging package is missing");
        }
        File parent = targetDir.getParentFile();
        if (parent == null) {
            throw new IllegalStateException("Invalid package path");
        }
        File backupDir = new File(parent, targetDir.getName() + ".previous");
        deleteQuietly(backupDir);
        if (targetDir.exists()) {
            if (!moveDirectory(targetDir, backupDir)) {
                throw new IllegalStateException("Could not preserve previous offline package");
            }
        }
        // If installing fails, the backup is moved back only when nothing occupies the target
        // name, so the old package is restored instead of leaving a gap.
        if (!moveDirectory(stagingDir, targetDir)) {
            if (backupDir.exists() && !targetDir.exists()) {
                moveDirectory(backupDir, targetDir);
            }
            throw new IllegalStateException("Could not install new offline package");
        }
        deleteQuietly(backupDir);
    }

    /**
     * Tries a rename first; when that fails, copies the tree and deletes the source. A failed copy
     * deletes whatever reached dest and returns false, so callers see either a complete move or
     * none.
     */
    private static boolean moveDirectory(File src, File dest) {
        if (src == null || dest == null || !src.exists()) {
            return false;
        }
        if (src.renameTo(dest)) {
            return true;
        }
        // Fallback: copy when rename fails
        try {
            copyDirectoryRecursive(src, dest);
            deleteQuietly(src);
            return dest.isDirectory();
        } catch (Exception e) {
            deleteQuietly(dest);
            return false;
        }
    }

    /**
     * Recreates directories and copies files in 64 KiB chunks; any failure is thrown as
     * IOException to moveDirectory, which then deletes the partial copy.
     */
    private static void copyDirectoryRecursive(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs() && !dest.isDirectory()) {
                throw new IOException("Could not create directory " + dest.getAbsolutePath());
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyDirectoryRecursive(child, new File(dest, child.getName()));
                }
            }
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create parent " + parent.getAbsolutePath());
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            out.flush();
        }
    }

    /**
     * Removes an installed book and everything related: the pending mark, any download task and
     * its zip files, then the live, staging and backup folders both under the file root and in the
     * storage tree that BooksStorageHelper manages.
     */
    public static void deleteOfflineBook(Context context, String downloadId, String folderName) {
        clearPendingExtract(downloadId);
        stopDownload(context, downloadId);
        File root = BooksStorageHelper.resolveWritableFileRoot(context);
        String safeFolder = BooksStorageHelper.safeFolderName(folderName);
        if (!safeFolder.isEmpty()) {
            deleteQuietly(new File(root, safeFolder));
            deleteQuietly(new File(root, safeFolder + ".updating"));
            deleteQuietly(new File(root, safeFolder + ".previous"));
            BooksStorageHelper.deleteBookFolderFromTree(context, safeFolder);
            BooksStorageHelper.deleteBookFolderFromTree(context, safeFolder + ".updating");
            BooksStorageHelper.deleteBookFolderFromTree(context, safeFolder + ".previous");
        }
        // The Sanford database is also kept as a separate file at the root, so it is deleted
        // together with its package folder.
        if (SanfordAssetStore.isSanfordPackageFolder(folderName)) {
            deleteQuietly(new File(root, "sanford_perfect_production.db"));
        }
        deleteQuietly(new File(new File(root, "_downloads"), downloadId + ".zip"));
        deleteQuietly(new File(new File(root, "_downloads"), downloadId + ".zip.partial"));
        deleteQuietly(new File(new File(root, "downloads_"), downloadId + ".zip"));
        deleteQuietly(new File(new File(root, "downloads_"), downloadId + ".zip.partial"));
        deleteQuietly(new File(new File(root, "downloads"), downloadId + ".zip"));
        deleteQuietly(new File(new File(root, "downloads"), downloadId + ".zip.partial"));
    }

    /**
     * Tries to turn the extracted tree into a package with its databases at the root, in this
     * order: accept it as is; lift the contents of a single nested package folder; lift the folder
     * holding content.db, up to 4 levels down; lift the folder holding minophen_core.db. Each lift
     * changes the folder on disk before the next check.
     */
    private static void verifyExtractedPackage(File targetDir) throws IllegalStateException {
        if (packageLooksValid(targetDir)) {
            return;
        }

        File nested = findSingleNestedPackageDir(targetDir);
        if (nested != null) {
            hoistDirectoryContents(nested, targetDir);
            if (packageLooksValid(targetDir)) {
                return;
            }
        }

        File nestedContentDb = findNamedFileRecursive(targetDir, "content.db", 0, 4);
        if (nestedContentDb != null) {
            File packageRoot = nestedContentDb.getParentFile();
            // Lifting is skipped when the found folder is the root itself or is not a full package
            // on its own, such as a content.db without toc.db and fts.db beside it.
            if (packageRoot != null && packageLooksValid(packageRoot) && !packageRoot.equals(targetDir)) {
                hoistDirectoryContents(packageRoot, targetDir);
                if (packageLooksValid(targetDir)) {
                    return;
                }
            }
        }

        File tabrizchakDb = findNamedFileRecursive(targetDir, "minophen_core.db", 0, 4);
        if (tabrizchakDb != null) {
            File packageRoot = tabrizchakDb.getParentFile();
            if (packageRoot != null && packageLooksValid(packageRoot) && !packageRoot.equals(targetDir)) {
                hoistDirectoryContents(packageRoot, targetDir);
                if (packageLooksValid(targetDir)) {
                    return;
                }
            }
        }

        // Reached only when the package check still fails, so at least one of the three checks
        // below throws; the message names the first missing file.
        if (!packageLooksValid(targetDir)) {
            File contentDb = new File(targetDir, "content.db");
            if (!isValidDbFile(contentDb)) {
                throw new IllegalStateException(
                        "استخراج انجام شد ولی content.db در ریشهٔ بسته پیدا نشد (ساختار پوشه داخل zip با انتظار برنامه فرق دارد). "
                                + "مسیر: " + targetDir.getAbsolutePath()
                );
            }
            File tocDb = new File(targetDir, "toc.db");
            if (!isValidDbFile(tocDb)) {
                throw new IllegalStateException("استخراج انجام شد ولی toc.db پیدا نشد در " + tocDb.getAbsolutePath());
            }
            File ftsDb = new File(targetDir, "fts.db");
            if (!isValidDbFile(ftsDb)) {
                throw new IllegalStateException("استخراج انجام شد ولی fts.db پیدا نشد در " + ftsDb.getAbsolutePath());
            }
        }
    }

    /**
     * Depth-first search that checks a folder's own file before descending, from depth 0 to
     * maxDepth inclusive; with maxDepth 4 it looks up to four levels below the start. The first
     * match in listFiles order wins, and that order is not sorted.
     */
    private static File findNamedFileRecursive(File dir, String fileName, int depth, int maxDepth) {
        if (dir == null || !dir.isDirectory() || depth > maxDepth) {
            return null;
        }
        File direct = new File(dir, fileName);
        if (isValidDbFile(direct)) {
            return direct;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child == null || !child.isDirectory()) {
                continue;
            }
            String name = child.getName();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            File found = findNamedFileRecursive(child, fileName, depth + 1, maxDepth);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A folder counts as a package when any one of the five standalone databases is present, or
     * when content.db, toc.db and fts.db all are. Present means an existing, non-empty file.
     */
    private static boolean packageLooksValid(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        File interactDb = new File(dir, "interact.db");
        File interactTypoDb = new File(dir, "interact_.db");
        File sanfordDb = new File(dir, "sanford_perfect_production.db");
        File drugrefDb = new File(dir, "drugref_m.db");
        File tabrizchakDb = new File(dir, "minophen_core.db");
        if (isValidDbFile(interactDb)
                || isValidDbFile(interactTypoDb)
                || isValidDbFile(sanfordDb)
                || isValidDbFile(drugrefDb)
                || isValidDbFile(tabrizchakDb)) {
            return true;
        }
        File contentDb = new File(dir, "content.db");
        File tocDb = new File(dir, "toc.db");
        File ftsDb = new File(dir, "fts.db");
        return isValidDbFile(contentDb) && isValidDbFile(tocDb) && isValidDbFile(ftsDb);
    }

    /**
     * Finds the one folder that holds the package inside the extraction root. Any file that is not
     * noise at this level means the package lives here, so null is returned. With several folders,
     * the first valid one is kept and later ones ignored, while two invalid folders in a row give
     * null. Example: [junk, Book (valid), other] gives Book; [a, b], both invalid, gives null.
     */
    private static File findSingleNestedPackageDir(File targetDir) {
        File[] children = targetDir.listFiles();
        if (children == null || children.length == 0) {
            return null;
        }
        File packageDir = null;
        for (File child : children) {
            if (child == null) {
                continue;
            }
            String name = child.getName();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            if (child.isFile()) {
                if (isIgnorableExtractNoise(name)) {
                    continue;
                }
                return null;
            }
            if (!child.isDirectory()) {
                continue;
            }
            if (packageDir != null) {
                if (packageLooksValid(child) && !packageLooksValid(packageDir)) {
                    packageDir = child;
                } else if (!packageLooksValid(packageDir)) {
                    return null;
                }
                continue;
            }
            packageDir = child;
        }
        if (packageDir != null && packageLooksValid(packageDir)) {
            return packageDir;
        }
        // A single folder that is not yet a package is searched one level deeper. Example:
        // root/Wrapper/Book/content.db... returns Book.
        if (packageDir != null && packageDir.isDirectory()) {
            File deeper = findSingleNestedPackageDir(packageDir);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /**
     * Files that operating systems and file managers leave behind; they do not count against the
     * single-folder layout. A null or empty name is also treated as noise.
     */
    private static boolean isIgnorableExtractNoise(String name) {
        if (name == null || name.isEmpty()) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        return ".nomedia".equals(lower)
                || ".ds_store".equals(lower)
                || "thumbs.db".equals(lower)
                || lower.startsWith("._");
    }

    /**
     * Moves every child of nested into targetDir, replacing entries with the same name, then
     * deletes the emptied nested folder. A child that cannot be moved stops the whole step with an
     * exception, which unzipFile reports as a failed extraction.
     */
    private static void hoistDirectoryContents(File nested, File targetDir) throws IllegalStateException {
        File[] children = nested.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File dest = new File(targetDir, child.getName());
            if (dest.exists()) {
                deleteQuietly(dest);
            }
            if (!moveDirectory(child, dest)) {
                throw new IllegalStateException(
                        "Could not normalize extracted package layout at " + dest.getAbsolutePath()
                );
            }
        }
        deleteQuietly(nested);
    }

    private static boolean isValidDbFile(File file) {
        // Checks only that the file exists and is not empty; the database contents are not opened.
        return file.isFile() && file.length() > 0L;
    }

    /** Basic ZIP check: reads the leading signature and looks for an end-of-central-directory record. */
    private static boolean isValidZipFile(File zipFile) {
        // 22 bytes is the size of a ZIP end-of-central-directory record, the smallest valid
        // archive. The result comes from searching the file's tail for that record.
        if (zipFile == null || !zipFile.exists() || zipFile.length() < 22L) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            int signature = raf.readInt();
            if (signature != 0x504B0304 && signature != 0x504B0506 && signature != 0x504B0708) {
                return hasZipEndOfCentralDirectory(raf);
            }
            return hasZipEndOfCentralDirectory(raf);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Lightweight ZIP open check: the zip opens and has at least one entry.
     */
    private static boolean canOpenZipForExtract(File zipFile) {
        // Three attempts in turn: Commons Compress must list at least one entry, else
        // java.util.zip must report at least one entry, else the end-record scan decides.
        if (zipFile == null || !zipFile.exists() || zipFile.length() < 22L) {
            return false;
        }
        try (org.apache.commons.compress.archivers.zip.ZipFile zf =
                new org.apache.commons.compress.archivers.zip.ZipFile(zipFile)) {
            return zf.getEntries().hasMoreElements();
        } catch (Exception ignored) {
            try (ZipFile zipFileJava = new ZipFile(zipFile)) {
                return zipFileJava.size() > 0;
            } catch (Exception ignoredAgain) {
                return isValidZipFile(zipFile);
            }
        }
    }

    /** Whether the zip on disk looks usable for extraction (zips of 50 MB or more are accepted as is). */
    private static boolean isZipReadyForExtract(File zipFile) {
        // Readiness is looser than completeness: after the completeness checks, a zip of at least
        // 50 MiB (52,428,800 bytes) is accepted on size alone, without opening it.
        if (zipFile == null || !zipFile.exists() || zipFile.length() <= 0L) {
            return false;
        }
        if (isCompleteZipFile(zipFile, 0L)) {
            return true;
        }
        long size = zipFile.length();
        return size >= 50L * 1024L * 1024L
                || canOpenZipForExtract(zipFile)
                || isValidZipFile(zipFile)
                || zipContainsOfflinePackageMarkers(zipFile);
    }

    /**
     * Accepts a zip that holds package database names, opens with at least one entry, or has an
     * end-of-central-directory record, checked in that order; files under 22 bytes are rejected at
     * once.
     */
    private static boolean isCompleteZipFile(File zipFile, long expectedBytes) {
        if (zipFile == null || !zipFile.exists() || zipFile.length() < 22L) {
            return false;
        }
        if (zipContainsOfflinePackageMarkers(zipFile)) {
            return true;
        }
        if (canOpenZipForExtract(zipFile)) {
            return true;
        }
        return isValidZipFile(zipFile);
    }

    /**
     * Lists entry names with Commons Compress, falling back to java.util.zip when that cannot open
     * the file; unreadable with both means false.
     */
    private static boolean zipContainsOfflinePackageMarkers(File zipFile) {
        try (org.apache.commons.compress.archivers.zip.ZipFile zf =
                new org.apache.commons.compress.archivers.zip.ZipFile(zipFile)) {
            return zipEntryNamesContainPackageMarkers(zf.getEntries());
        } catch (Exception ignored) {
            try (ZipFile zipFileJava = new ZipFile(zipFile)) {
                return zipEntryNamesContainPackageMarkers(zipFileJava.entries());
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * Only the last path component of each entry is compared. Any of the five standalone database
     * names returns true at once. content.db, toc.db and fts.db together also pass, as do any
     * three matches. Example: "a/content.db", "a/toc.db", "b/content.db" gives three matches and
     * returns true without an fts.db.
     */
    private static boolean zipEntryNamesContainPackageMarkers(Enumeration<?> entries) {
        boolean hasContentDb = false;
        boolean hasTocDb = false;
        boolean hasFtsDb = false;
        int matchCount = 0;
        String[] markers = {
                "content.db",
                "toc.db",
                "fts.db",
                "interact.db",
                "interact_.db",
                "sanford_perfect_production.db",
                "drugref_m.db",
                "minophen_core.db"
        };
        while (entries.hasMoreElements()) {
            Object next = entries.nextElement();
            String name = null;
            if (next instanceof ZipEntry) {
                name = ((ZipEntry) next).getName();
            } else if (next instanceof ZipArchiveEntry) {
                name = ((ZipArchiveEntry) next).getName();
            }
            if (name == null) {
                continue;
            }
            String normalized = name.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            if (slash >= 0) {
                normalized = normalized.substring(slash + 1);
            }
            for (String marker : markers) {
                if (!normalized.equals(marker)) {
                    continue;
                }
                matchCount++;
                if ("content.db".equals(marker)) {
                    hasContentDb = true;
                } else if ("toc.db".equals(marker)) {
                    hasTocDb = true;
                } else if ("fts.db".equals(marker)) {
                    hasFtsDb = true;
                } else {
                    return true;
                }
                // An entry name can match only one marker, so the scan moves on to the next entry.
                break;
            }
        }
        return (hasContentDb && hasTocDb && hasFtsDb) || matchCount >= 3;
    }

    private static boolean hasZipEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        // The end record is 22 bytes and may be followed by a comment of up to 65535 bytes, so it
        // must start within the last 65557 bytes. For a 10,000-byte file the whole file is read.
        long searchStart = Math.max(0L, fileLength - 65557L);
        int searchLength = (int) (fileLength - searchStart);
        if (searchLength < 22) {
            return false;
        }
        byte[] tail = new byte[searchLength];
        raf.seek(searchStart);
        raf.readFully(tail);
        // Scans backwards from the last offset where a full 22-byte record still fits, so a record
        // nearest the end of the file is found first.
        for (int i = searchLength - 22; i >= 0; i--) {
            boolean endSig = tail[i] == 0x50
                    && tail[i + 1] == 0x4b
                    && tail[i + 2] == 0x05
                    && tail[i + 3] == 0x06;
            boolean zip64EndSig = tail[i] == 0x50
                    && tail[i + 1] == 0x4b
                    && tail[i + 2] == 0x06
                    && tail[i + 3] == 0x07;
            if (endSig || zip64EndSig) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the message and class name of the exception and up to seven of its causes,
     * lower-cased, and looks for inflater and ZIP parse errors. Class names take part, so any
     * java.util.zip.ZipException or DataFormatException matches through "zipexception" or
     * "dataformatexception". The last key occurs in this class's own corrupt-file messages, so an
     * exception carrying one of them is classed as corrupt too.
     */
    private static boolean isCorruptZipContentError(Throwable error) {
        if (error == null) {
            return false;
        }
        StringBuilder combined = new StringBuilder();
        Throwable current = error;
        int depth = 0;
        while (current != null && depth < 8) {
            if (current.getMessage() != null) {
                combined.append(' ').append(current.getMessage());
            }
            combined.append(' ').append(current.getClass().getName());
            current = current.getCause();
            depth++;
        }
        String text = combined.toString().toLowerCase(Locale.US);
        return text.contains("dataerror")
                || text.contains("dataformatexception")
                || text.contains("invalid code lengths")
                || text.contains("invalid block type")
                || text.contains("invalid stored block")
                || text.contains("bad signature")
                || text.contains("loc header")
                || text.contains("not a valid zip")
                || text.contains("zipexception")
                || text.contains("incorrect header check")
                || text.contains("invalid distance")
                || text.contains(" ناقص یا خراب");
    }

    /**
     * Maps an extraction failure to a user-facing message. Checks run in a fixed order and the
     * first match wins: storage, corrupt data, missing unzip tool, file too large, failed swap,
     * compression format, package layout, missing zip. Example: a message with both "no space
     * left" and "zipexception" is treated as a storage problem and returned unchanged.
     */
    private static String humanizeZipFailureMessage(Exception e) {
        String raw = e == null ? "" : String.valueOf(e.getMessage());
        String lower = raw.toLowerCase(Locale.US);
        if (lower.contains("فضای ذخیره‌سازی کافی نیست")
                || lower.contains("فضای ذخیره‌سازی هنگام استخراج")
                || lower.contains("no space left")
                || lower.contains("enospc")
                || lower.contains("not enough space")
                || lower.contains("edquot")
                || (lower.contains("quota") && lower.contains("exceed"))) {
            if (raw == null || raw.trim().isEmpty()) {
                return "فضای ذخیره‌سازی کافی نیست. فایل zip را نگه دارید، فضا آزاد کنید و دوباره Download بزنید.";
            }
            return raw;
        }
        if (isCorruptZipContentError(e)) {
            return "فایل دانلود‌شده ناقص یا خراب است (DATAERROR داخل zip). "
                    + "دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره کامل Download کنید — "
                    + "آنزیپ دوباره همان فایل را تکرار نکنید.";
        }
        // Exit code 127 or a failed start of an "unzip" or "toybox" process points to a missing
        // system tool rather than a bad zip; raw text carrying " | zip=" is kept after the
        // explanation.
        if (lower.contains("exit code 127")
                || lower.contains("cannot run program \"unzip\"")
                || lower.contains("cannot run program \"toybox\"")) {
            if (raw != null && raw.contains(" | zip=")) {
                return "ابزار unzip سیستم روی این گوشی نیست (کد ۱۲۷؛ یعنی فایل الزاماً خراب نیست). " + raw;
            }
            return "ابزار unzip سیستم روی این گوشی نیست. این به‌معنی خراب بودن zip نیست؛ APK با موتور 7-Zip را نصب کنید.";
        }
        if (lower.contains("file too large")
                || lower.contains("efbig")
                || lower.contains("سیستم‌فایل")
                || lower.contains("۴gb")
                || lower.contains("4gb")) {
            if (raw == null || raw.trim().isEmpty()) {
                return "سیستم‌فایل مقصد فایل خیلی بزرگ را نمی‌پذیرد. مسیر ذخیره‌سازی پیش‌فرض اپ را امتحان کنید.";
            }
            return raw;
        }
        if (lower.contains("could not preserve previous offline package")
                || lower.contains("could not install new offline package")) {
            return "نصب بسته جدید انجام نشد (پوشه قبلی قفل بود یا فضای کافی نبود). یک‌بار Online کنید، اپ را کامل ببندید و دوباره Download بزنید.";
        }
        if (lower.contains("invalid block type")
                || lower.contains("data format")
                || lower.contains("deflate64")
                || lower.contains("باز کردن فشرده‌سازی")) {
            if (raw == null || raw.trim().isEmpty()) {
                return "باز کردن فشرده‌سازی zip شکست خورد. اگر WinRAR فایل را باز می‌کند، دوباره Download بزنید.";
            }
            return raw;
        }
        // Package-layout messages, such as the ones from verifyExtractedPackage, already name the
        // missing file and are returned unchanged.
        if (lower.contains("content.db")
                || lower.contains("toc.db")
                || lower.contains("fts.db")
                || lower.contains("ساختار پوشه")
                || lower.contains("استخراج انجام شد")
                || lower.contains("abstracts.db")) {
            return raw;
        }
        if (lower.contains("zip file not found")) {
            return "فایل ZIP برای استخراج پیدا نشد. اگر بسته قبلی سالم است، دوباره Download را بزنید.";
        }
        if (raw == null || raw.trim().isEmpty()) {
            return "استخراج فایل آفلاین انجام نشد.";
        }
        return raw;
    }

    /**
     * Deletes files and folders depth-first, since a folder must be empty before it can be
     * deleted; each delete result is ignored, so some entries may remain.
     */
    private static void deleteQuietly(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteQuietly(child);
                }
            }
        }
        target.delete();
    }

    /**
     * One download for one id, runnable more than once: each resume submits the same object again,
     * and workerRunning keeps it to one thread at a time. Flags are volatile because pause, resume
     * and stop come from other threads while run reads them in its loop.
     */
    private static final class DownloadTask implements Runnable {
        private final Context appContext;
        private final String downloadId;
        private final String url;
        private final String displayTitle;
        private final File zipFile;
        /**
         * Bytes are written here and the file is renamed to zipFile only after the download passes
         * its checks, so a ".zip" present on disk is never mid-write from this task.
         */
        private final File partialFile;
        private final long expectedBytes;

        private volatile ProgressEmitter emitter;
        private volatile boolean paused;
        private volatile boolean stopped;
        /**
         * Reset to expectedBytes at the start of each run, then replaced by the server's total
         * once headers arrive.
         */
        private volatile long totalBytes;
        /**
         * Set by compareAndSet at the top of run and cleared in its finally block while holding
         * the task's lock, which is what resume synchronizes against.
         */
        private final AtomicBoolean workerRunning = new AtomicBoolean(false);
        /**
         * Held while run is active; pause and stop release it from their own threads.
         */
        private PowerManager.WakeLock wakeLock;

        DownloadTask(
                Context context,
                String downloadId,
                String url,
                File zipFile,
                long expectedBytes,
                String displayTitle,
                ProgressEmitter emitter
        ) {
            this.appContext = context.getApplicationContext();
            this.downloadId = downloadId;
            this.url = url;
            this.displayTitle = normalizeTitle(displayTitle, downloadId);
            this.zipFile = zipFile;
            this.partialFile = new File(zipFile.getAbsolutePath() + ".partial");
            this.expectedBytes = expectedBytes;
            this.emitter = emitter;
        }

        String getDisplayTitle() {
            return displayTitle;
        }

        /**
         * Reports 100 only when the zip looks ready for extraction; otherwise calcDownloadPercent
         * caps it at 99 from the bytes on disk.
         */
        int getProgressPercent() {
            long done = partialFile.exists() ? partialFile.length() : 0L;
            if (done <= 0L && zipFile.exists()) {
                done = zipFile.length();
            }
            long total = totalBytes > 0L ? totalBytes : expectedBytes;
            if (zipFile.exists() && zipFile.length() > 0L && isZipReadyForExtract(zipFile)) {
                return 100;
            }
            return calcDownloadPercent(done, total);
        }

        boolean isActiveDownloading() {
            // True only while a worker thread is running and neither pause nor stop has been
            // requested; clearIncompleteDownloads relies on it to avoid deleting a file being
            // written.
            return !stopped && !paused && workerRunning.get();
        }

        boolean isWorkerRunning() {
            return workerRunning.get();
        }

        /**
         * Only the "downloading" phase refreshes the notification; other phases are reported to
         * the emitter only.
         */
        private void notifyProgress(long done, long total, int percent, String phase) {
            emitProgress(emitter, downloadId, done, total, percent, phase);
            if ("downloading".equals(phase)) {
                updateForeground(appContext, downloadId, displayTitle, percent);
            }
        }

        void attachEmitter(ProgressEmitter nextEmitter) {
            this.emitter = nextEmitter;
        }

        boolean isStopped() {
            return stopped;
        }

        boolean isPaused() {
            return paused;
        }

        /**
         * Sends one event for the task's present state. A ready zip outranks the pause flag, so a
         * paused task whose file already finished shows "completed" at 100.
         */
        void emitCurrentProgress() {
            long done = partialFile.exists() ? partialFile.length() : 0L;
            if (done <= 0L && zipFile.exists()) {
                done = zipFile.length();
            }
            long total = totalBytes > 0L ? totalBytes : expectedBytes;
            String phase;
            if (zipFile.exists() && zipFile.length() > 0L && isZipReadyForExtract(zipFile)) {
                phase = "completed";
            } else if (paused) {
                phase = "paused";
            } else {
                phase = "downloading";
            }
            int percent = "completed".equals(phase) ? 100 : calcDownloadPercent(done, total);
            emitProgress(emitter, downloadId, done, total, percent, phase);
            if ("downloading".equals(phase)) {
                updateForeground(appContext, downloadId, displayTitle, percent);
            }
        }

        /**
         * Status from the task's fields and files. When a zip exists, the phase is "completed" if
         * it is ready and stays "downloading" otherwise, whatever the pause flag says; "active"
         * turns false only once the task is stopped.
         */
        JSONObject toStatusJson() {
            JSONObject status = new JSONObject();
            try {
                long done = partialFile.exists() ? partialFile.length() : 0L;
                if (done <= 0L && zipFile.exists()) {
                    done = zipFile.length();
                }
                long total = totalBytes > 0L ? totalBytes : expectedBytes;
                String phase = "downloading";
                if (zipFile.exists() && zipFile.length() > 0L) {
                    if (isZipReadyForExtract(zipFile)) {
                        phase = "completed";
                    }
                } else if (paused) {
                    phase = "paused";
                } else if (stopped) {
                    phase = "stopped";
                }
                status.put("active", !stopped);
                status.put("bytesDownloaded", done);
                status.put("totalBytes", total);
                status.put(
                        "percent",
                        "completed".equals(phase) ? 100 : calcDownloadPercent(done, total)
                );
                status.put("phase", phase);
            } catch (Exception ignored) {
                // best-effort status
            }
            return status;
        }

        /**
         * Setting the flag is enough to end the read loop before its next read; the worker then
         * leaves without finalizing and keeps the partial file. Pause also runs from the worker's
         * own catch block for network failures.
         */
        void pause() {
            paused = true;
            releaseWakeLock();
            long done = partialFile.exists() ? partialFile.length() : 0L;
            long total = totalBytes > 0L ? totalBytes : expectedBytes;
            emitProgress(emitter, downloadId, done, total, calcDownloadPercent(done, total), "paused");
            updateForeground(appContext, downloadId, displayTitle, getProgressPercent());
        }

        /**
         * Synchronized with the worker's finally block: either this call sees the worker gone and
         * submits a new run, or the leaving worker sees the pause cleared and resubmits itself, so
         * a resume arriving while a paused run is leaving is not lost.
         */
        synchronized void resume(ProgressEmitter nextEmitter) {
            this.emitter = nextEmitter;
            paused = false;
            beginForeground(appContext, downloadId, displayTitle, getProgressPercent());
            if (!workerRunning.get()) {
                EXECUTOR.execute(this);
            } else {
                emitCurrentProgress();
            }
        }

        /**
         * The worker's finally block sees the flag and deletes the partial and zip files; stop
         * itself deletes nothing.
         */
        void stop() {
            stopped = true;
            paused = false;
            releaseWakeLock();
        }

        /**
         * Acquiring a held lock again, with reference counting off, only restarts its 4-hour
         * timeout; the read loop relies on this every five minutes.
         */
        private void acquireWakeLock() {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
                return;
            }
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Mivitor::DownloadWakeLock"
            );
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }

        private void releaseWakeLock() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        private void emitPausedProgress() {
            long done = partialFile.exists() ? partialFile.length() : 0L;
            long total = totalBytes > 0L ? totalBytes : expectedBytes;
            emitProgress(emitter, downloadId, done, total, calcDownloadPercent(done, total), "paused");
            updateForeground(appContext, downloadId, displayTitle, calcDownloadPercent(done, total));
        }

        /**
         * Walks the cause chain and treats socket, timeout, DNS, routing and protocol errors, or
         * messages with typical connection-drop wording, as temporary. Such failures pause the
         * task instead of ending it, keeping the partial file for a resume; the early end of the
         * body detected in run is raised as a ProtocolException so it takes this path.
         */
        private static boolean isTransientNetworkFailure(Throwable error) {
            Throwable current = error;
            while (current != null) {
                if (current instanceof SocketException
                        || current instanceof SocketTimeoutException
                        || current instanceof UnknownHostException
                        || current instanceof ConnectException
                        || current instanceof NoRouteToHostException
                        || current instanceof ProtocolException
                        || current instanceof InterruptedIOException) {
                    return true;
                }
                String message = current.getMessage() == null
                        ? ""
                        : current.getMessage().toLowerCase(Locale.US);
                if (message.contains("connection abort")
                        || message.contains("connection reset")
                        || message.contains("broken pipe")
                        || message.contains("network is unreachable")
                        || message.contains("software caused connection abort")
                        || message.contains("unexpected end of stream")
                        || message.contains("failed to connect")
                        || message.contains("timeout")
                        || message.contains("cleartext")
                        || message.contains("recvfrom failed")) {
                    return true;
                }
                current = current.getCause();
            }
            return false;
        }

        @Override
        public void run() {
            // Returns at once when stopped or when another thread is already running this task.
            if (stopped || !workerRunning.compareAndSet(false, true)) {
                return;
            }
            acquireWakeLock();
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            // Whether the read loop ended for a pause, as it saw the flag then; a resume may clear it later.
            boolean leftForPause = false;
            try {
                // The partial file's length is the resume offset, so an interrupted run continues
                // where the last write ended.
                long downloaded = partialFile.exists() ? partialFile.length() : 0L;
                totalBytes = expectedBytes;
                notifyProgress(downloaded, totalBytes, calcDownloadPercent(downloaded, totalBytes), "downloading");

                connection = openDownloadConnection(url, downloaded);
                int status = connection.getResponseCode();
                // Server-reported total (or the finalized zip size after a 416)
                long httpTotal;
                // 416 with bytes already on disk means the requested offset is at or past the end
                // of the file, so the partial file is treated as finished and renamed; its size
                // becomes the total.
                if (status == 416 && downloaded > 0L) {
                    connection.disconnect();
                    connection = null;
                    if (partialFile.exists() && partialFile.length() > 0L) {
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                        if (!partialFile.renameTo(zipFile)) {
                            throw new IllegalStateException("Could not finalize downloaded file");
                        }
                        httpTotal = zipFile.length();
                        totalBytes = httpTotal;
                    } else {
                        throw new IllegalStateException("Unexpected HTTP status: " + status);
                    }
                } else if (status != 200 && status != 206) {
                    throw new IllegalStateException("Unexpected HTTP status: " + status);
                } else {
                    // A plain 200 answering a Range request sends the body from byte 0; appending
                    // it to the partial file would corrupt the zip, so the run fails instead.
                    if (status == 200 && downloaded > 0L) {
                        throw new IllegalStateException(
                                "سرور resume را نپذیرفت (VPN/تغییر شبکه). دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    // The server's range must begin exactly at the local offset. Example: with
                    // 1,000,000 bytes on disk, "bytes 1000000-1999999/2000000" passes, while a
                    // start of 0 or a missing header fails.
                    if (status == 206 && downloaded > 0L) {
                        long rangeStart = parseContentRangeStart(connection);
                        if (rangeStart < 0L || rangeStart != downloaded) {
                            throw new IllegalStateException(
                                    "آفست resume با سرور هم‌خوان نیست (VPN/تغییر شبکه). "
                                            + "دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                            );
                        }
                    }

                    // Example: "Content-Range: bytes 1000000-1999999/2000000" gives 2,000,000;
                    // without that header, a 206 with Content-Length 1,000,000 at offset 1,000,000
                    // gives the same total.
                    httpTotal = parseHttpTotalBytes(connection, status, downloaded);
                    if (httpTotal > 0L && downloaded > httpTotal) {
                        throw new IllegalStateException(
                                "فایل ناقص از اندازه سرور بزرگ‌تر است. دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    totalBytes = httpTotal > 0L ? httpTotal : expectedBytes;
                    notifyProgress(downloaded, totalBytes, calcDownloadPercent(downloaded, totalBytes), "downloading");

                    input = new BufferedInputStream(connection.getInputStream());
                    // Appends only when resuming; a fresh run truncates any stale partial file.
                    output = new FileOutputStream(partialFile, downloaded > 0L);

                    byte[] buffer = new byte[65536];
                    int read;
                    long lastEmitAt = System.currentTimeMillis();
                    long lastWakeRefreshAt = lastEmitAt;
                    // Checked on every pass in this order: stop, pause, then a read, then whether
                    // the server total is reached. leftForPause records the pause flag as seen
                    // here, since later code must not finalize a download that left for a pause.
                    while (!stopped && !(leftForPause = paused)
                            && (read = input.read(buffer)) != -1
                            && (httpTotal <= 0L || downloaded < httpTotal)) {
                        // Bytes past the server total are cut off. Example: total 1000, 990
                        // downloaded and 64 read means only 10 are written, and the loop then ends
                        // on its total check.
                        if (httpTotal > 0L && downloaded + read > httpTotal) {
                            read = (int) Math.max(0L, httpTotal - downloaded);
                        }
                        if (read <= 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        downloaded += read;
                        // Without a server total, once the download passes expectedBytes the
                        // estimate is dropped to 0; later events then show percent 1 via
                        // calcDownloadPercent and the bytes downloaded so far as their total.
                        if (httpTotal <= 0L && expectedBytes > 0L && downloaded > expectedBytes && totalBytes == expectedBytes) {
                            totalBytes = 0L;
                        }
                        if (httpTotal > 0L) {
                            totalBytes = httpTotal;
                        } else if (totalBytes > 0L && downloaded > totalBytes) {
                            totalBytes = downloaded;
                        }
                        long now = System.currentTimeMillis();
                        // The wake lock is renewed every five minutes so downloads longer than its
                        // 4-hour timeout keep the device awake.
                        if (now - lastWakeRefreshAt >= 5L * 60L * 1000L) {
                            acquireWakeLock();
                            lastWakeRefreshAt = now;
                        }
                        // Progress events are limited to one per 300 ms.
                        if (now - lastEmitAt >= 300L) {
                            long reportedTotal = totalBytes > 0L ? totalBytes : downloaded;
                            notifyProgress(downloaded, reportedTotal, calcDownloadPercent(downloaded, totalBytes), "downloading");
                            lastEmitAt = now;
                        }
                    }

                    // Streams are closed and nulled here so the file is complete before it is
                    // checked and renamed, and the finally block does not close them twice.
                    output.flush();
                    output.close();
                    output = null;
                    input.close();
                    input = null;
                    connection.disconnect();
                    connection = null;

                    // Allows 1 KiB of slack over the server size before the partial file is
                    // rejected.
                    if (httpTotal > 0L && partialFile.exists() && partialFile.length() > httpTotal + 1024L) {
                        throw new IllegalStateException(
                                "فایل ناقص از اندازه سرور بزرگ‌تر است. دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    // A stream that ended before the server total, without a stop or pause, is
                    // raised as a network error, so the catch block pauses the task and keeps the
                    // partial file.
                    if (!stopped && !leftForPause && httpTotal > 0L && downloaded < httpTotal) {
                        // The body ended early: keep the partial file so a resume continues it.
                        throw new ProtocolException("unexpected end of stream");
                    }
                }

                // Finalizing happens only when the loop ran to its end; a stopped or paused run
                // leaves the files as they are.
                if (!stopped && !leftForPause) {
                    if (partialFile.exists() && partialFile.length() != 0L) {
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                        if (!partialFile.renameTo(zipFile)) {
                            throw new IllegalStateException("Could not finalize downloaded file");
                        }
                    } else if (!zipFile.exists() || zipFile.length() <= 0L) {
                        throw new IllegalStateException("Downloaded file is empty");
                    }

                    long expectedFileBytes = httpTotal > 0L ? httpTotal : 0L;
                    // Tolerances: the zip may exceed the server total by up to 64 KiB, and may
                    // fall short of it by up to 1 KiB, or by more if it still passes
                    // isCompleteZipFile.
                    if (httpTotal > 0L && zipFile.length() > httpTotal + (64L * 1024L)) {
                        throw new IllegalStateException(
                                "فایل دانلود بیش از اندازه سرور شد (احتمالاً resume بعد از VPN). "
                                        + "دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    if (httpTotal > 0L && zipFile.length() + 1024L < httpTotal && !isCompleteZipFile(zipFile, 0L)) {
                        throw new IllegalStateException(
                                "فایل دانلود‌شده ناقص است (قطع شبکه/VPN). دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    if (!isCompleteZipFile(zipFile, expectedFileBytes)) {
                        if (zipContainsOfflinePackageMarkers(zipFile) || isValidZipFile(zipFile)) {
                            markPendingExtract(downloadId);
                        }
                        throw new IllegalStateException(
                                "فایل دانلود‌شده ناقص یا خراب است. دکمه «پاکسازی فایل‌های ناقص» را بزنید و دوباره Download کنید."
                        );
                    }
                    // The larger of file size and server total becomes the final total reported
                    // with the completed event.
                    long finalTotal = Math.max(zipFile.length(), httpTotal > 0L ? httpTotal : 0L);
                    if (finalTotal <= 0L) {
                        finalTotal = zipFile.length();
                    }
                    totalBytes = finalTotal;
                    emitProgress(
                            emitter,
                            downloadId,
                            zipFile.length(),
                            totalBytes,
                            100,
                            "completed"
                    );
                    // The task leaves TASKS and the id becomes pending extraction, which keeps the
                    // foreground service alive until unzipFile or cleanup clears it.
                    TASKS.remove(downloadId);
                    markPendingExtract(downloadId);
                    updateForeground(appContext, downloadId, displayTitle, 100);
                }
            } catch (Exception e) {
                // Errors after a stop or pause request are not reported, since a stop also deletes
                // the files and a pause is already reported.
                if (!stopped && !paused) {
                    if (isTransientNetworkFailure(e)) {
                        pause();
                    } else {
                        clearPendingExtract(downloadId);
                        TASKS.remove(downloadId);
                        emitError(emitter, downloadId, e.getMessage() == null ? "Download failed" : e.getMessage());
                        stopForegroundIfIdle(appContext);
                    }
                }
            } finally {
                releaseWakeLock();
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                        // best-effort close
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                        // best-effort close
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // A stop requested at any point deletes the task's files here, after the output
                // stream above has been closed.
                if (stopped) {
                    deleteQuietly(partialFile);
                    deleteQuietly(zipFile);
                }
                // Clearing workerRunning and checking for a missed resume happen under the same
                // lock that resume holds, so a resume cannot fall between them.
                synchronized (this) {
                    workerRunning.set(false);
                    // A resume that came while this worker was leaving for a pause found it still running.
                    if (leftForPause && !paused && !stopped) {
                        EXECUTOR.execute(this);
                    }
                }
            }
        }

        /**
         * Follows redirects by hand, at most 8, sending the Range header again on each hop, since
         * automatic following is turned off. A relative Location is resolved against the current
         * URL. Timeouts are 30 s to connect and 60 s per read; a read timeout surfaces as
         * SocketTimeoutException, which pauses the task.
         */
        private static HttpURLConnection openDownloadConnection(String startUrl, long resumeFrom) throws IOException {
            URL link = new URL(startUrl);
            for (int i = 0; i < 8; i++) {
                HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("User-Agent", "MiviTorMedical/1.0 Android");
                connection.setRequestProperty("Accept", "*/*");
                if (resumeFrom > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                connection.connect();
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String redirectUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
                        throw new IOException("Redirect without Location header");
                    }
                    link = new URL(link, redirectUrl.trim());
                    continue;
                }
                return connection;
            }
            throw new IOException("Too many redirects while downloading");
        }
    }

    /**
     * Unlike calcDownloadPercent this can reach 100. Example: 30 of 120 bytes gives 25, 150 of 120
     * gives 100, and an expected size of 0 or less gives 0.
     */
    private static int calcPercent(long downloaded, long expectedBytes) {
        if (expectedBytes <= 0L) {
            return 0;
        }
        return (int) Math.min(100L, (downloaded * 100L) / expectedBytes);
    }

    /**
     * Prefers the total after the slash in Content-Range; a "*" or unparsable total falls back to
     * Content-Length, which for a 206 covers only the remaining range and so is added to the
     * offset. Returns 0 when neither header gives a total.
     */
    private static long parseHttpTotalBytes(HttpURLConnection connection, int status, long resumeFrom) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash >= 0) {
                String totalPart = contentRange.substring(slash + 1).trim();
                if (!"*".equals(totalPart)) {
                    try {
                        return Long.parseLong(totalPart);
                    } catch (NumberFormatException ignored) {
                        // fall through
                    }
                }
            }
        }
        long contentLength = connection.getContentLengthLong();
        if (contentLength > 0L) {
            return status == 206 ? resumeFrom + contentLength : contentLength;
        }
        return 0L;
    }

    private static long parseContentRangeStart(HttpURLConnection connection) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange == null) {
            return -1L;
        }
        String trimmed = contentRange.trim();
        int bytesIndex = trimmed.toLowerCase(Locale.US).indexOf("bytes");
        if (bytesIndex < 0) {
            return -1L;
        }
        String remainder = trimmed.substring(bytesIndex + 5).trim();
        int dash = remainder.indexOf('-');
        if (dash <= 0) {
            return -1L;
        }
        try {
            return Long.parseLong(remainder.substring(0, dash).trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private static long parseTotalBytes(HttpURLConnection connection, int status, long resumeFrom, long expectedBytes) {
        // Server total when one is known, else the caller's expected size.
        long httpTotal = parseHttpTotalBytes(connection, status, resumeFrom);
        return httpTotal > 0L ? httpTotal : expectedBytes;
    }

    /**
     * Capped at 99 so that 100 is used only for a verified, completed zip. Example: 750 of 1000
     * gives 75, 1000 of 1000 gives 99, and an unknown total gives 1 once any byte has arrived,
     * else 0.
     */
    private static int calcDownloadPercent(long downloaded, long total) {
        if (total <= 0L) {
            return downloaded > 0L ? 1 : 0;
        }
        if (downloaded >= total) {
            return 99;
        }
        return (int) Math.min(99L, (downloaded * 100L) / total);
    }

    private static void emitProgress(
            ProgressEmitter emitter,
            String downloadId,
            long downloaded,
            long totalBytes,
            int percent,
            String phase
    ) {
        // Exceptions from building the event or from the emitter are swallowed so a broken
        // listener cannot fail a download or extraction.
        try {
            JSONObject event = new JSONObject();
            event.put("downloadId", downloadId);
            event.put("bytesDownloaded", downloaded);
            event.put("totalBytes", totalBytes);
            event.put("percent", percent);
            event.put("phase", phase);
            emitter.emit(event);
        } catch (Exception ignored) {
            // best-effort UI updates
        }
    }

    /** Reports a start-download failure through the emitter. */
    public static void emitStartFailure(ProgressEmitter emitter, String downloadId, String message) {
        emitError(emitter, downloadId, message);
    }

    private static void emitError(ProgressEmitter emitter, String downloadId, String message) {
        try {
            // Error events have no phase or byte counts; a null message becomes "Download failed".
            JSONObject event = new JSONObject();
            event.put("downloadId", downloadId);
            event.put("message", message == null ? "Download failed" : message);
            emitter.emit(event);
        } catch (Exception ignored) {
            // best-effort UI updates
        }
    }

    private static void beginForeground(Context context, String downloadId, String displayTitle, int percent) {
        // All notification start calls go through here; the service's own handling of repeated
        // begin calls for one id is outside this class.
        DownloadForegroundService.beginDownload(context, downloadId, displayTitle, percent);
    }

    private static void updateForeground(Context context, String downloadId, String displayTitle, int percent) {
        DownloadForegroundService.updateProgress(context, downloadId, displayTitle, percent);
    }

    private static void stopForegroundIfIdle(Context context) {
        // The service stays up while any extraction runs, any id is pending extraction or any task
        // in TASKS is not stopped, paused ones included.
        if (context == null || hasRetainedDownloadTask()) {
            return;
        }
        DownloadForegroundService.stopService(context);
    }

    private static boolean hasRetainedDownloadTask() {
        if (!ACTIVE_EXTRACT_IDS.isEmpty()) {
            return true;
        }
        if (!PENDING_EXTRACT_IDS.isEmpty()) {
            return true;
        }
        for (DownloadTask task : TASKS.values()) {
            if (!task.isStopped()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are stored trimmed and blank ids are ignored; clearPendingExtract trims the same way so
     * both agree on the key.
     */
    private static void markPendingExtract(String downloadId) {
        if (downloadId == null) {
            return;
        }
        String id = downloadId.trim();
        if (!id.isEmpty()) {
            PENDING_EXTRACT_IDS.add(id);
        }
    }

    private static void clearPendingExtract(String downloadId) {
        if (downloadId == null) {
            return;
        }
        PENDING_EXTRACT_IDS.remove(downloadId.trim());
    }

    /**
     * Titles are trimmed and cut to 80 characters for the notification. Example: a blank title
     * with id "abc" gives "abc", and blank title and id give "Book download".
     */
    private static String normalizeTitle(String displayTitle, String fallbackId) {
        String trimmed = displayTitle == null ? "" : displayTitle.trim();
        if (!trimmed.isEmpty()) {
            return trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
        }
        String fallback = fallbackId == null ? "" : fallbackId.trim();
        return fallback.isEmpty() ? "Book download" : fallback;
    }
}
