/*
 * Exposes a Capacitor bridge plugin that lets the web layer choose where offline books are stored,
 * run downloads and extraction, read local book content, export PDFs, query drug-interaction,
 * Minophen, Micromedex and Sanford data, and save images or ask for the microphone. Most methods
 * read their arguments from the PluginCall, hand the work to static helpers such as
 * BooksStorageHelper, BooksDownloadManager and AndroidLocalBookReader, and resolve a JSObject.
 * Slow work runs on three static executors that every instance shares: a cached pool for offline
 * reading, drug lookups and gallery writes, and two single-thread queues that run Micromedex calls
 * and Sanford calls one at a time. Background results come back through resolveOnUiThread or
 * rejectOnUiThread. Download state reaches JavaScript as downloadProgress and downloadError events
 * through one shared emitter, and folder pickers and PDF export finish in activity callbacks that
 * are matched by method name.
 */
package com.mivitor.myuptodate.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.mivitor.myuptodate.PdfExportActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
  name = "MivitorBooks",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "gallery", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
  }
)
public class MivitorBooksPlugin extends Plugin {
    // Cached pool, so several offline reads, drug-interaction queries and gallery writes can run
    // at the same time. Being static, its threads are shared by every plugin instance.
    private static final ExecutorService OFFLINE_READER_EXECUTOR = Executors.newCachedThreadPool();
    // Single thread, so Micromedex invocations run strictly one after another in the order they
    // were submitted. A slow call delays every call queued behind it.
    private static final ExecutorService MICROMEDEX_EXECUTOR = Executors.newSingleThreadExecutor();
    // Single thread shared by all Sanford work, including asset server start-up and frame
    // registration, so these tasks never overlap and run in the order they were submitted.
    private static final ExecutorService SANFORD_EXECUTOR = Executors.newSingleThreadExecutor();

    // Turns every payload from BooksDownloadManager into a JavaScript event: a payload with a
    // message key becomes downloadError and anything else becomes downloadProgress. A
    // JSONException from converting the payload is rethrown unchecked on whatever thread called
    // the emitter.
    private final BooksDownloadManager.ProgressEmitter downloadEmitter = payload -> {
        try {
            if (payload.has("message")) {
                notifyListeners("downloadError", JSObject.fromJSONObject(payload));
            } else {
                notifyListeners("downloadProgress", JSObject.fromJSONObject(payload));
            }
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    };

    // Gives SanfordAssetStore the context as soon as the plugin loads, before any Sanford method
    // can use it. The base load runs first.
    @Override
    public void load() {
        super.load();
        SanfordAssetStore.bindContext(getContext());
    }

    // Reports the active books root, whether it is custom, and the default root. usesSafTree is
    // true whenever the saved tree URI string is non-empty, which means storage goes through a
    // picked document tree rather than a plain path.
    @PluginMethod
    public void getBooksStoragePath(PluginCall call) {
        JSObject response = new JSObject();
        response.put("path", BooksStorageHelper.getActiveRootPath(getContext()));
        response.put("isCustom", BooksStorageHelper.hasCustomRoot(getContext()));
        response.put("defaultPath", BooksStorageHelper.getDefaultBooksRootPath(getContext()));
        response.put("activeLocationId", BooksStorageHelper.getActiveLocationId(getContext()));
        response.put("usesSafTree", !BooksStorageHelper.getTreeUri(getContext()).isEmpty());
        call.resolve(response);
    }

    // Returns the same fields as getBooksStoragePath plus the list of app storage locations, so
    // the UI can show the choices and the current selection from a single call.
    @PluginMethod
    public void listBooksStorageLocations(PluginCall call) {
        JSObject response = new JSObject();
        response.put("locations", BooksStorageHelper.listAppStorageLocations(getContext()));
        response.put("activeLocationId", BooksStorageHelper.getActiveLocationId(getContext()));
        response.put("path", BooksStorageHelper.getActiveRootPath(getContext()));
        response.put("isCustom", BooksStorageHelper.hasCustomRoot(getContext()));
        response.put("defaultPath", BooksStorageHelper.getDefaultBooksRootPath(getContext()));
        response.put("usesSafTree", !BooksStorageHelper.getTreeUri(getContext()).isEmpty());
        call.resolve(response);
    }

    // Switches to an app storage location by id. A null File from the helper means the id could
    // not be used, and the call rejects with storage-location-unavailable. A successful response
    // always reports usesSafTree as false.
    @PluginMethod
    public void setBooksStorageLocation(PluginCall call) {
        String locationId = call.getString("locationId", "").trim();
        File next = BooksStorageHelper.setAppStorageLocation(getContext(), locationId);
        if (next == null) {
            call.reject("storage-location-unavailable");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("path", next.getAbsolutePath());
        response.put("isCustom", BooksStorageHelper.hasCustomRoot(getContext()));
        response.put("defaultPath", BooksStorageHelper.getDefaultBooksRootPath(getContext()));
        response.put("activeLocationId", BooksStorageHelper.getActiveLocationId(getContext()));
        response.put("usesSafTree", false);
        call.resolve(response);
    }

    // Opens the system folder picker. The persistable and prefix grant flags ask for access that
    // can be kept and that covers documents under the chosen tree. The result is routed to
    // pickBooksTree by that string, so renaming the callback breaks the link.
    @PluginMethod
    public void pickBooksStoragePath(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(call, intent, "pickBooksTree");
    }

    // Capacitor hands over a null call when the saved call is no longer available, so there is
    // nothing to answer. A cancelled pick resolves rather than rejects, with cancelled true and
    // the current root so the UI can keep showing it.
    @ActivityCallback
    private void pickBooksTree(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("path", BooksStorageHelper.getActiveRootPath(getContext()));
            cancelled.put("isCustom", BooksStorageHelper.hasCustomRoot(getContext()));
            call.resolve(cancelled);
            return;
        }
        android.net.Uri treeUri = result.getData().getData();
        if (treeUri == null) {
            call.reject("No folder selected");
            return;
        }
        // Only the read and write bits of the returned grant flags are kept, because those are the
        // only modes takePersistableUriPermission takes. If taking the permission throws, the
        // error is ignored and the URI is still saved.
        int flags = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContext().getContentResolver().takePersistableUriPermission(treeUri, flags);
        } catch (Exception ignored) {
        }
        // The tree URI string itself becomes the custom root, which is why the response path is a
        // content URI rather than a file path.
        BooksStorageHelper.saveCustomTreeUri(getContext(), treeUri.toString());
        JSObject response = new JSObject();
        response.put("cancelled", false);
        response.put("path", treeUri.toString());
        response.put("isCustom", true);
        call.resolve(response);
    }

    // Clears any custom root and reports the default path as the active one. This response carries
    // no activeLocationId or usesSafTree.
    @PluginMethod
    public void resetBooksStoragePath(PluginCall call) {
        BooksStorageHelper.clearCustomRoot(getContext());
        JSObject response = new JSObject();
        response.put("path", BooksStorageHelper.getDefaultBooksRootPath(getContext()));
        response.put("isCustom", false);
        response.put("defaultPath", BooksStorageHelper.getDefaultBooksRootPath(getContext()));
        call.resolve(response);
    }

    // Takes a raw filesystem path, trimmed, and rejects an empty one. A missing path is created
    // first, and a failed creation rejects with mkdir-failed. Otherwise the absolute form of the
    // path is saved as the custom file root.
    @PluginMethod
    public void setBooksStoragePath(PluginCall call) {
        String path = call.getString("path", "").trim();
        if (path.isEmpty()) {
            call.reject("empty-path");
            return;
        }
        File root = new File(path);
        if (!root.exists() && !root.mkdirs()) {
            call.reject("mkdir-failed");
            return;
        }
        BooksStorageHelper.saveCustomFileRoot(getContext(), root.getAbsolutePath());
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("path", root.getAbsolutePath());
        response.put("isCustom", true);
        call.resolve(response);
    }

    // Scan failures still resolve, with ok false, an error message (or scan-failed when the
    // exception has none) and an empty folders array. Callers therefore check ok instead of
    // catching a rejection.
    @PluginMethod
    public void scanLegacyBooksDirectory(PluginCall call) {
        String rootPath = call.getString("rootPath", "").trim();
        if (rootPath.isEmpty()) {
            call.reject("empty-path");
            return;
        }
        JSObject response = new JSObject();
        try {
            response.put("ok", true);
            response.put("folders", LegacyBooksHelper.scanLegacyBooksDirectory(getContext(), rootPath));
            call.resolve(response);
        } catch (Exception error) {
            response.put("ok", false);
            response.put("error", error.getMessage() == null ? "scan-failed" : error.getMessage());
            response.put("folders", new JSONArray());
            call.resolve(response);
        }
    }

    // Copies the helper's default scan paths into a JSON array in the order they are returned.
    @PluginMethod
    public void getDefaultLegacyScanPaths(PluginCall call) {
        JSObject response = new JSObject();
        JSONArray paths = new JSONArray();
        for (String path : LegacyBooksHelper.getDefaultLegacyScanPaths(getContext())) {
            paths.put(path);
        }
        response.put("paths", paths);
        call.resolve(response);
    }

    // Uses the same folder picker as pickBooksStoragePath, but the result only reports the picked
    // tree URI and nothing is saved.
    @PluginMethod
    public void pickLegacyBooksDirectory(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(call, intent, "pickLegacyBooksTree");
    }

    // Unlike pickBooksTree, this callback neither takes a persistable permission nor saves the
    // URI. A cancelled pick returns an empty path instead of the current root.
    @ActivityCallback
    private void pickLegacyBooksTree(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("path", "");
            call.resolve(cancelled);
            return;
        }
        android.net.Uri treeUri = result.getData().getData();
        if (treeUri == null) {
            call.reject("No folder selected");
            return;
        }
        JSObject response = new JSObject();
        response.put("cancelled", false);
        response.put("path", treeUri.toString());
        call.resolve(response);
    }

    @PluginMethod
    public void setBooksStorageTreeUri(PluginCall call) {
        String uriValue = call.getString("uri", "").trim();
        if (uriValue.isEmpty() || !uriValue.startsWith("content://")) {
            call.reject("invalid-tree-uri");
            return;
        }
        BooksStorageHelper.saveCustomTreeUri(getContext(), uriValue);
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("path", uriValue);
        response.put("isCustom", true);
        call.resolve(response);
    }

    // Empty source or folder names are passed to the helper as they are. Only a JSONException
    // while converting the helper's result leads to a rejection.
    @PluginMethod
    public void linkLegacyBookFolder(PluginCall call) {
        String sourcePath = call.getString("sourcePath", "").trim();
        String folderName = call.getString("folderName", "").trim();
        try {
            call.resolve(JSObject.fromJSONObject(LegacyBooksHelper.linkLegacyBookFolder(getContext(), sourcePath, folderName)));
        } catch (JSONException error) {
            call.reject(error.getMessage() == null ? "link-failed" : error.getMessage());
        }
    }

    // ready is whatever BooksStorageHelper reports for the extracted folder. An empty folderName
    // is passed through unchanged.
    @PluginMethod
    public void isBookOffline(PluginCall call) {
        String folderName = call.getString("folderName", "");
        JSObject response = new JSObject();
        response.put("ready", BooksStorageHelper.isBookExtracted(getContext(), folderName));
        call.resolve(response);
    }

    // Copies only the known keys ok, dataUrl, fileName and error from the reader's result, each
    // one only when present, so no other fields reach JavaScript. ok defaults to false.
    @PluginMethod
    public void resolveLocalBookIcon(PluginCall call) {
        String folderName = call.getString("folderName", "");
        String iconFile = call.getString("iconFile", "");
        try {
            JSONObject result = AndroidLocalBookReader.resolveLocalBookIcon(getContext(), folderName, iconFile);
            JSObject response = new JSObject();
            response.put("ok", result.optBoolean("ok", false));
            if (result.has("dataUrl")) {
                response.put("dataUrl", result.optString("dataUrl", ""));
            }
            if (result.has("fileName")) {
                response.put("fileName", result.optString("fileName", ""));
            }
            if (result.has("error")) {
                response.put("error", result.optString("error", ""));
            }
            call.resolve(response);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "Could not resolve local book icon." : error.getMessage());
        }
    }

    // active defaults to false when the status has no such key. Byte counts, percent and phase are
    // forwarded only when the manager's result contains them.
    @PluginMethod
    public void getDownloadStatus(PluginCall call) {
        String downloadId = call.getString("downloadId", "");
        try {
            JSONObject result = BooksDownloadManager.getDownloadStatus(getContext(), downloadId);
            JSObject response = new JSObject();
            response.put("active", result.optBoolean("active", false));
            if (result.has("bytesDownloaded")) {
                response.put("bytesDownloaded", result.optLong("bytesDownloaded"));
            }
            if (result.has("totalBytes")) {
                response.put("totalBytes", result.optLong("totalBytes"));
            }
            if (result.has("percent")) {
                response.put("percent", result.optInt("percent"));
            }
            if (result.has("phase")) {
                response.put("phase", result.optString("phase"));
            }
            call.resolve(response);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "Could not read download status." : error.getMessage());
        }
    }

    // Decides whether there is enough free space for a package. A positive requiredBytes from the
    // caller is used as given; otherwise the need is estimated from the zip size, the unpacked
    // folder size and the phase, which defaults to download.
    @PluginMethod
    public void checkStorageForOfflinePackage(PluginCall call) {
        long zipBytes = call.getData().optLong("zipBytes", 0L);
        long folderBytes = call.getData().optLong("folderBytes", 0L);
        String phase = call.getString("phase", "download");
        long requiredBytes = call.getData().optLong("requiredBytes", 0L);
        if (requiredBytes <= 0L) {
            requiredBytes = BooksStorageHelper.estimateRequiredStorageBytes(zipBytes, folderBytes, phase);
        }
        long availableBytes = BooksStorageHelper.getAvailableStorageBytes(getContext());
        JSObject response = new JSObject();
        // A negative available value counts as unknown and passes the check. Example:
        // 2,000,000,000 bytes available against 3,000,000,000 required gives ok false, with 1.9 GB
        // and 2.8 GB in the message. The reported availableBytes is never below 0.
        boolean ok = availableBytes < 0L || availableBytes >= requiredBytes;
        response.put("ok", ok);
        response.put("availableBytes", Math.max(availableBytes, 0L));
        response.put("requiredBytes", requiredBytes);
        // The user-facing message embeds the required and available sizes. It is built only when
        // ok is false, which already rules out a negative availableBytes.
        if (!ok) {
            response.put(
                "message",
                "فضای ذخیره‌سازی کافی نیست. برای دانلود و استخراج این منبع حداقل "
                    + formatHumanBytes(requiredBytes)
                    + " فضای خالی لازم است (موجود: "
                    + formatHumanBytes(availableBytes)
                    + ").");
        }
        call.resolve(response);
    }

    // Divides by 1024 until the value is below 1024 or the unit reaches TB, then prints one
    // decimal in the US locale. Example: 1536 divides once to 1.5 and gives 1.5 KB, while 500
    // stays 500.0 B. Zero or a negative value gives a dash, and anything past TB stays in TB, for
    // example 2048.0 TB.
    private static String formatHumanBytes(long bytes) {
        if (bytes <= 0L) {
            return "—";
        }
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        int unitIndex = 0;
        double value = bytes;
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex += 1;
        }
        if (unitIndex == 0) {
            return String.format(java.util.Locale.US, "%.1f %s", value, units[unitIndex]);
        }
        // For scaled units the value is first rounded to one decimal, for example 2.349 MB becomes
        // 2.3 MB before it is formatted.
        return String.format(java.util.Locale.US, "%.1f %s", Math.round(value * 10.0) / 10.0, units[unitIndex]);
    }

    // Starts a download, rejecting at once with invalid-payload when downloadId or url is empty.
    // On any start failure a downloadError event with the message goes out through the shared
    // emitter before the call rejects, so both the listener and the promise see it. A blank
    // message becomes Download failed.
    @PluginMethod
    public void downloadChunk(PluginCall call) {
        String downloadId = call.getString("downloadId", "");
        String url = call.getString("url", "");
        String title = call.getString("title", "");
        long expectedBytes = call.getData().optLong("expectedBytes", 0L);
        long folderBytes = call.getData().optLong("folderBytes", 0L);
        if (downloadId.isEmpty() || url.isEmpty()) {
            call.reject("invalid-payload");
            return;
        }
        try {
            BooksDownloadManager.startDownload(getContext(), downloadId, url, expectedBytes, folderBytes, title, downloadEmitter);
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (IllegalStateException error) {
            String message = error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? "Download failed"
                : error.getMessage();
            BooksDownloadManager.emitStartFailure(downloadEmitter, downloadId, message);
            call.reject(message);
        } catch (Exception error) {
            String message = error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? "Download failed"
                : error.getMessage();
            BooksDownloadManager.emitStartFailure(downloadEmitter, downloadId, message);
            call.reject(message);
        }
    }

    // Resolves ok true whatever the manager did, so the response does not say whether the id
    // matched a running download.
    @PluginMethod
    public void pauseDownload(PluginCall call) {
        BooksDownloadManager.pauseDownload(getContext(), call.getString("downloadId", ""));
        JSObject response = new JSObject();
        response.put("ok", true);
        call.resolve(response);
    }

    // Works like downloadChunk but has no check for empty arguments. A failure emits downloadError
    // and rejects, and a blank message becomes Could not resume download.
    @PluginMethod
    public void resumeDownload(PluginCall call) {
        String downloadId = call.getString("downloadId", "");
        String url = call.getString("url", "");
        String title = call.getString("title", "");
        long expectedBytes = call.getData().optLong("expectedBytes", 0L);
        long folderBytes = call.getData().optLong("folderBytes", 0L);
        try {
            BooksDownloadManager.resumeDownload(getContext(), downloadId, url, expectedBytes, folderBytes, title, downloadEmitter);
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (IllegalStateException error) {
            String message = error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? "Could not resume download"
                : error.getMessage();
            BooksDownloadManager.emitStartFailure(downloadEmitter, downloadId, message);
            call.reject(message);
        } catch (Exception error) {
            String message = error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? "Could not resume download"
                : error.getMessage();
            BooksDownloadManager.emitStartFailure(downloadEmitter, downloadId, message);
            call.reject(message);
        }
    }

    // Resolves ok true whatever the manager did with the id.
    @PluginMethod
    public void stopDownload(PluginCall call) {
        BooksDownloadManager.stopDownload(getContext(), call.getString("downloadId", ""));
        JSObject response = new JSObject();
        response.put("ok", true);
        call.resolve(response);
    }

    // removed is the count of incomplete downloads that the manager reports it deleted.
    @PluginMethod
    public void clearIncompleteDownloads(PluginCall call) {
        int removed = BooksDownloadManager.clearIncompleteDownloads(getContext());
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("removed", removed);
        call.resolve(response);
    }

    // Resolves with started true before extraction begins, so the promise says nothing about
    // whether extraction succeeds. Progress goes through downloadEmitter, and a failure arrives
    // only as a downloadError event carrying the downloadId and the message.
    @PluginMethod
    public void unzipFile(PluginCall call) {
        String downloadId = call.getString("downloadId", "");
        String folderName = call.getString("folderName", "");
        long folderBytes = call.getData().optLong("folderBytes", 0L);
        if (downloadId.isEmpty() || folderName.isEmpty()) {
            call.reject("invalid-payload");
            return;
        }
        JSObject response = new JSObject();
        response.put("ok", true);
        response.put("started", true);
        call.resolve(response);
        BooksDownloadManager.unzipFile(getContext(), downloadId, folderName, folderBytes, downloadEmitter, new BooksDownloadManager.CompletionCallback() {
            @Override
            public void onComplete() {
            }

            // Builds the error event directly rather than through downloadEmitter. A null message
            // becomes Extraction failed, and any exception raised while notifying is swallowed.
            @Override
            public void onError(String message) {
                try {
                    JSObject payload = new JSObject();
                    payload.put("downloadId", downloadId);
                    payload.put("message", message == null ? "Extraction failed" : message);
                    notifyListeners("downloadError", payload);
                } catch (Exception ignored) {
                }
            }
        });
    }

    // Resolves ok true after the manager's delete returns. Empty ids are passed through unchanged.
    @PluginMethod
    public void deleteOfflineBook(PluginCall call) {
        String downloadId = call.getString("downloadId", "");
        String folderName = call.getString("folderName", "");
        BooksDownloadManager.deleteOfflineBook(getContext(), downloadId, folderName);
        JSObject response = new JSObject();
        response.put("ok", true);
        call.resolve(response);
    }

    // Runs synchronously on the current plugin thread through resolveReader. parentTocId defaults
    // to 0 when not given.
    @PluginMethod
    public void loadLocalToc(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            int parentTocId = call.getInt("parentTocId", 0);
            return AndroidLocalBookReader.loadLocalToc(getContext(), folderName, parentTocId);
        });
    }

    // Arguments are read before the work is queued, so the worker only sees final values. topicId
    // may arrive as a number and is turned into a string by readStringPluginArg, and an empty mode
    // means full.
    @PluginMethod
    public void getLocalBookContent(PluginCall call) {
        final String folderName = call.getString("folderName", "");
        final String topicId = readStringPluginArg(call, "topicId");
        final String mode = readStringPluginArg(call, "mode");
        resolveReaderAsync(call, () -> AndroidLocalBookReader.getLocalBookContent(
            getContext(),
            folderName,
            topicId,
            mode.isEmpty() ? "full" : mode));
    }

    // Runs on the cached pool, and topicId accepts a string or a number as in getLocalBookContent.
    @PluginMethod
    public void getLocalBookAbstracts(PluginCall call) {
        final String folderName = call.getString("folderName", "");
        final String topicId = readStringPluginArg(call, "topicId");
        resolveReaderAsync(call, () -> AndroidLocalBookReader.getLocalBookAbstracts(getContext(), folderName, topicId));
    }

    // cacheFile is read with readStringPluginArg, and the read runs on the cached pool.
    @PluginMethod
    public void readOfflineContentCache(PluginCall call) {
        final String cacheFile = readStringPluginArg(call, "cacheFile");
        resolveReaderAsync(call, () -> AndroidLocalBookReader.readOfflineContentCache(getContext(), cacheFile));
    }

    // The query object is copied into org.json through its JSON text, and a missing query becomes
    // an empty object.
    @PluginMethod
    public void searchLocalBook(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            JSONObject query = toJsonObject(call.getObject("query", new JSObject()));
            return AndroidLocalBookReader.searchLocalBook(getContext(), folderName, query);
        });
    }

    // Synchronous, with the raw query string passed to the reader. A missing query becomes an
    // empty string.
    @PluginMethod
    public void loadLocalSuggestions(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            String query = call.getString("query", "");
            return AndroidLocalBookReader.loadLocalSuggestions(getContext(), folderName, query);
        });
    }

    // Synchronous, and parentTocId defaults to 0 as in loadLocalToc.
    @PluginMethod
    public void getGenericBookToc(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            int parentTocId = call.getInt("parentTocId", 0);
            return AndroidLocalBookReader.getGenericBookToc(getContext(), folderName, parentTocId);
        });
    }

    // contentId is read only as a string, unlike topicId in getLocalBookContent, and the read runs
    // on the cached pool.
    @PluginMethod
    public void getGenericBookContent(PluginCall call) {
        final String folderName = call.getString("folderName", "");
        final String contentId = call.getString("contentId", "");
        resolveReaderAsync(call, () -> AndroidLocalBookReader.getGenericBookContent(getContext(), folderName, contentId));
    }

    // Runs on the cached pool with the same folderName and contentId arguments as
    // getGenericBookContent.
    @PluginMethod
    public void getGenericBookOutline(PluginCall call) {
        final String folderName = call.getString("folderName", "");
        final String contentId = call.getString("contentId", "");
        resolveReaderAsync(call, () -> AndroidLocalBookReader.getGenericBookOutline(getContext(), folderName, contentId));
    }

    // Same argument handling as searchLocalBook, routed to the generic-book search.
    @PluginMethod
    public void searchGenericBook(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            JSONObject query = toJsonObject(call.getObject("query", new JSObject()));
            return AndroidLocalBookReader.searchGenericBook(getContext(), folderName, query);
        });
    }

    // The image ids reach the reader as a JSONArray copied from the bridge array, and a missing
    // argument becomes an empty array.
    @PluginMethod
    public void loadGenericBookImages(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            JSONArray imageIds = toJsonArray(call.getArray("imageIds", new JSArray()));
            return AndroidLocalBookReader.loadGenericBookImages(getContext(), folderName, imageIds);
        });
    }

    // Reads the same imageIds argument as loadGenericBookImages and sends it to the thumbnail
    // loader.
    @PluginMethod
    public void loadGenericBookThumbs(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            JSONArray thumbs = toJsonArray(call.getArray("imageIds", new JSArray()));
            return AndroidLocalBookReader.loadGenericBookThumbs(getContext(), folderName, thumbs);
        });
    }

    // Builds a payload with content (left out when absent) and with images and thumbs, which both
    // default to empty arrays. A conversion error inside the lambda is caught by resolveReader and
    // becomes a rejection.
    @PluginMethod
    public void updateLocalTopic(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            JSObject contentObject = call.getObject("content");
            JSArray images = call.getArray("images", new JSArray());
            JSArray thumbs = call.getArray("thumbs", new JSArray());
            JSONObject payload = new JSONObject();
            if (contentObject != null) {
                payload.put("content", new JSONObject(contentObject.toString()));
            }
            payload.put("images", toJsonArray(images));
            payload.put("thumbs", toJsonArray(thumbs));
            return AndroidLocalBookReader.updateLocalTopic(getContext(), folderName, payload);
        });
    }

    // Synchronous lookup of one PDF by pdfId inside the book folder.
    @PluginMethod
    public void loadGenericBookPdf(PluginCall call) {
        resolveReader(call, () -> {
            String folderName = call.getString("folderName", "");
            String pdfId = call.getString("pdfId", "");
            return AndroidLocalBookReader.loadGenericBookPdf(getContext(), folderName, pdfId);
        });
    }

    // Exports HTML to PDF through PdfExportActivity. Inline html takes priority, and a staged
    // cache file is read and deleted only when html is empty. Offline images are injected when
    // folderName is set, the page is wrapped for the book type and written to a cache file, and
    // that bare file name goes to the activity, whose result lands in pdfExportFinished.
    @PluginMethod
    public void generatePdfFromHtml(PluginCall call) {
        String html = call.getString("html", "").trim();
        String htmlCacheFile = call.getString("htmlCacheFile", "").trim();
        String title = call.getString("title", "content");
        String bookType = call.getString("bookType", "clinicalkey");
        String folderName = call.getString("folderName", "").trim();

        // An activity is needed to build the Intent for PdfExportActivity, so the call rejects
        // without one.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable.");
            return;
        }

        try {
            if (html.isEmpty() && !htmlCacheFile.isEmpty()) {
                // sanitizeCacheFileName throws for a name that contains a path separator, and the
                // catch below turns that into a rejection with its message.
                File stagedFile = new File(getContext().getCacheDir(), sanitizeCacheFileName(htmlCacheFile));
                if (!stagedFile.isFile()) {
                    call.reject("Could not read staged PDF HTML.");
                    return;
                }
                html = readUtf8File(stagedFile);
                // The staged file is removed after reading so it is used only once. The result of
                // the delete is ignored.
                stagedFile.delete();
            }

            if (html.isEmpty()) {
                call.reject("No content to export.");
                return;
            }

            String contentHtml = html;
            if (!folderName.isEmpty()) {
                contentHtml = AndroidPdfHtmlUtil.injectOfflineImages(getContext(), folderName, contentHtml);
            }

            // The millisecond clock in the name keeps successive exports from writing to the same
            // cache file.
            String fileName = "pdf-export-" + System.currentTimeMillis() + ".html";
            File htmlFile = new File(getContext().getCacheDir(), fileName);
            String fullHtml = AndroidPdfHtmlUtil.wrapPdfDocument(getContext(), contentHtml, bookType);

            try (FileOutputStream out = new FileOutputStream(htmlFile)) {
                out.write(fullHtml.getBytes(StandardCharsets.UTF_8));
            }

            Intent pdfIntent = new Intent(activity, PdfExportActivity.class);
            pdfIntent.putExtra("htmlFile", fileName);
            pdfIntent.putExtra("title", title);
            startActivityForResult(call, pdfIntent, "pdfExportFinished");
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "PDF export failed." : error.getMessage());
        }
    }

    // Allows only a bare file name. A null or empty name, or one containing / or \, throws
    // IllegalArgumentException.
    private static String sanitizeCacheFileName(String name) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty() || value.contains("/") || value.contains("\\")) {
            throw new IllegalArgumentException("Invalid staged HTML file.");
        }
        return value;
    }

    // Prefers a bare pdfFile name, resolved under the cache directory, and falls back to the
    // pdfPath extra as given. It returns null when neither is usable, and a pdfFile that contains
    // / is skipped rather than rejected.
    private static File resolvePdfResultFile(Context context, Intent data) {
        String pdfFile = data.getStringExtra("pdfFile");
        if (pdfFile != null && !pdfFile.trim().isEmpty() && !pdfFile.contains("/")) {
            return new File(context.getCacheDir(), pdfFile.trim());
        }
        String pdfPath = data.getStringExtra("pdfPath");
        if (pdfPath != null && !pdfPath.trim().isEmpty()) {
            return new File(pdfPath);
        }
        return null;
    }

    // A result that is not OK rejects with the activity's error extra, or with PDF export
    // cancelled when there is none. A systemPrint result resolves with only the filename and no
    // file data.
    @ActivityCallback
    private void pdfExportFinished(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            String message = result.getData() == null
                ? "PDF export cancelled."
                : result.getData().getStringExtra("error");
            call.reject(message != null ? message : "PDF export cancelled.");
            return;
        }

        boolean systemPrint = result.getData().getBooleanExtra("systemPrint", false);
        if (systemPrint) {
            String filename = result.getData().getStringExtra("filename");
            JSObject response = new JSObject();
            response.put("success", true);
            response.put("systemPrint", true);
            response.put("filename", filename != null ? filename : "content.pdf");
            call.resolve(response);
            return;
        }

        File pdfFile = resolvePdfResultFile(getContext(), result.getData());
        if (pdfFile == null || !pdfFile.isFile()) {
            call.reject("PDF export failed.");
            return;
        }

        // The PDF is read completely as Base64 before the temporary file is deleted. filename
        // defaults to content.pdf.
        try {
            String base64 = readPdfBase64(pdfFile);
            pdfFile.delete();
            String filename = result.getData().getStringExtra("filename");
            JSObject response = new JSObject();
            response.put("success", true);
            response.put("file", base64);
            response.put("filename", filename != null ? filename : "content.pdf");
            call.resolve(response);
        } catch (Exception error) {
            call.reject(error.getMessage() != null ? error.getMessage() : "PDF export failed.");
        }
    }

    // Sizes the buffer from the file length and requires a single read to fill it; a short read
    // throws IOException. NO_WRAP keeps the Base64 text on one line.
    private static String readPdfBase64(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            if (inputStream.read(data) != data.length) {
                throw new IOException("Could not read generated PDF.");
            }
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // Uses the same single-read rule as readPdfBase64 and decodes the bytes as UTF-8.
    private static String readUtf8File(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            if (inputStream.read(data) != data.length) {
                throw new IOException("Could not read staged HTML.");
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    // Runs on the cached pool through resolveDrugInteractionAsync, so a failure resolves with
    // success false instead of rejecting.
    @PluginMethod
    public void searchInteractionDrugs(PluginCall call) {
        String query = call.getString("query", "");
        String folderName = call.getString("folderName", "");
        resolveDrugInteractionAsync(call, () -> AndroidDrugInteractions.searchDrugs(getContext(), query, folderName));
    }

    // includeDuplicateTherapy defaults to true. A drugIds array that fails to convert resolves,
    // not rejects, with success false and empty interactions and duplicateTherapies, the same
    // shape resolveDrugInteractionAsync uses for failures.
    @PluginMethod
    public void checkDrugInteractions(PluginCall call) {
        String folderName = call.getString("folderName", "");
        boolean includeDuplicateTherapy = call.getBoolean("includeDuplicateTherapy", true);
        JSONArray drugIds;
        try {
            drugIds = toJsonArray(call.getArray("drugIds", new JSArray()));
        } catch (JSONException error) {
            JSObject invalidPayload = new JSObject();
            invalidPayload.put("success", false);
            invalidPayload.put("error", "Invalid drugIds.");
            invalidPayload.put("interactions", new JSArray());
            invalidPayload.put("duplicateTherapies", new JSArray());
            call.resolve(invalidPayload);
            return;
        }
        resolveDrugInteractionAsync(call, () -> AndroidDrugInteractions.checkInteractions(getContext(), drugIds, includeDuplicateTherapy, folderName));
    }

    // A missing, zero or negative drugId resolves with success false and empty interactions before
    // any lookup is made.
    @PluginMethod
    public void getInteractionsForDrug(PluginCall call) {
        String folderName = call.getString("folderName", "");
        Integer drugId = call.getInt("drugId");
        if (drugId == null || drugId <= 0) {
            JSObject invalidPayload = new JSObject();
            invalidPayload.put("success", false);
            invalidPayload.put("error", "Invalid drugId.");
            invalidPayload.put("interactions", new JSArray());
            call.resolve(invalidPayload);
            return;
        }
        resolveDrugInteractionAsync(call, () -> AndroidDrugInteractions.getInteractionsForDrug(getContext(), drugId, folderName));
    }

    // Synchronous status check, and a failure rejects through resolveReader.
    @PluginMethod
    public void getDrugInteractionStatus(PluginCall call) {
        resolveReader(call, () -> AndroidDrugInteractions.getStatus(getContext(), call.getString("folderName", "")));
    }

    // Synchronous, with the same pattern as getDrugInteractionStatus.
    @PluginMethod
    public void getMinophenStatus(PluginCall call) {
        resolveReader(call, () -> AndroidMinophen.getStatus(getContext(), call.getString("folderName", "")));
    }

    // limit defaults to 25 when not given. The search goes through the drug-interaction wrapper,
    // so a failure also resolves with success false and empty arrays.
    @PluginMethod
    public void searchMinophen(PluginCall call) {
        String query = call.getString("query", "");
        String folderName = call.getString("folderName", "");
        Integer limit = call.getInt("limit");
        resolveDrugInteractionAsync(
            call,
            () -> AndroidMinophen.search(getContext(), query, folderName, limit == null ? 25 : limit));
    }

    // An invalid id resolves with only an error field and no success flag. A valid id is widened
    // to long for the lookup.
    @PluginMethod
    public void getMinophenDrug(PluginCall call) {
        String folderName = call.getString("folderName", "");
        Integer drugId = call.getInt("drugId");
        if (drugId == null || drugId <= 0) {
            JSObject invalidPayload = new JSObject();
            invalidPayload.put("error", "Invalid drugId.");
            call.resolve(invalidPayload);
            return;
        }
        resolveDrugInteractionAsync(call, () -> AndroidMinophen.drugDetail(getContext(), drugId.longValue(), folderName));
    }

    // Passes every call argument except action to AndroidMicromedexRunner, with action given
    // separately. The payload is built on the calling thread and the runner executes on the
    // Micromedex thread. Success resolves and failure rejects, both on the UI thread.
    @PluginMethod
    public void invokeMicromedexNative(PluginCall call) {
        String action = call.getString("action", "");
        if (action.trim().isEmpty()) {
            call.reject("Micromedex action is required.");
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            JSONObject requestPayload = toJsonObject(call.getData());
            java.util.Iterator<String> keys = requestPayload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("action".equals(key)) {
                    continue;
                }
                payload.put(key, requestPayload.get(key));
            }
        } catch (JSONException error) {
            call.reject("Invalid Micromedex payload.");
            return;
        }

        MICROMEDEX_EXECUTOR.execute(() -> {
            try {
                JSObject response = JSObject.fromJSONObject(AndroidMicromedexRunner.invoke(getContext(), action, payload));
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    @PluginMethod
    public void getSanfordGuideStatus(PluginCall call) {
        // Each of the six Sanford methods here only passes a fixed action string to
        // invokeSanfordNative, together with all of the call's arguments.
        invokeSanfordNative(call, "status");
    }

    @PluginMethod
    public void getSanfordHomeScreen(PluginCall call) {
        invokeSanfordNative(call, "home");
    }

    @PluginMethod
    public void getSanfordAnnouncements(PluginCall call) {
        invokeSanfordNative(call, "announcements");
    }

    @PluginMethod
    public void getSanfordNavigation(PluginCall call) {
        invokeSanfordNative(call, "navigation");
    }

    @PluginMethod
    public void searchSanfordContent(PluginCall call) {
        invokeSanfordNative(call, "search");
    }

    @PluginMethod
    public void getSanfordRenderedContent(PluginCall call) {
        invokeSanfordNative(call, "content");
    }

    // Starts the local asset server rooted at the writable books root if needed, then returns the
    // asset URL for the com.sanfordguide.amt/ prefix.
    @PluginMethod
    public void getSanfordAssetBaseUrl(PluginCall call) {
        SANFORD_EXECUTOR.execute(() -> {
            try {
                File root = BooksStorageHelper.resolveWritableFileRoot(getContext());
                SanfordLocalAssetServer.ensureStarted(root);
                JSObject response = new JSObject();
                response.put("baseUrl", SanfordCapacitorWebPaths.toAssetUrl("com.sanfordguide.amt/"));
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    // Rewrites a tool URL into one served by the local HTTP asset server, resolved against the
    // writable books root.
    @PluginMethod
    public void resolveSanfordToolUrl(PluginCall call) {
        String url = call.getString("url", "").trim();
        SANFORD_EXECUTOR.execute(() -> {
            try {
                File root = BooksStorageHelper.resolveWritableFileRoot(getContext());
                String resolved = SanfordAssetStore.toLocalHttpUrl(root, url);
                JSObject response = new JSObject();
                response.put("url", resolved);
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    // Registers caller-supplied HTML with the local asset server and returns its URL. An empty key
    // falls back to doc.
    @PluginMethod
    public void registerSanfordDocumentFrame(PluginCall call) {
        String html = call.getString("html", "");
        String key = call.getString("key", "").trim();
        SANFORD_EXECUTOR.execute(() -> {
            try {
                File root = BooksStorageHelper.resolveWritableFileRoot(getContext());
                String url = SanfordLocalAssetServer.registerRenderedHtml(root, key.isEmpty() ? "doc" : key, html);
                JSObject response = new JSObject();
                response.put("url", url);
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    /**
     * Nudges the main WebView to refocus, relayout and scroll by one pixel, then fires a resize event.
     */
    @PluginMethod
    public void wakeWebViewScroll(PluginCall call) {
        bridge.getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    webView.requestFocus();
                    webView.requestLayout();
                    webView.invalidate();
                    // Scrolling down and then back up by one pixel leaves the position unchanged
                    // while still causing a scroll pass.
                    webView.scrollBy(0, 1);
                    webView.scrollBy(0, -1);
                    webView.evaluateJavascript(
                        "(function(){try{window.dispatchEvent(new Event('resize'));}catch(e){}})();",
                        null);
                }
                JSObject response = new JSObject();
                response.put("ok", true);
                call.resolve(response);
            } catch (Exception error) {
                // A failure resolves with ok false rather than rejecting.
                JSObject response = new JSObject();
                response.put("ok", false);
                call.resolve(response);
            }
        });
    }

    // Loads a Sanford tool page as HTML text, rejecting when the URL maps to no asset path or the
    // asset has no bytes. The path is lowercased and backslashes become slashes before the check,
    // so Assets\SG-One-Tools\SG-One-Calculators\x.html counts as a calculator and gets the
    // calculator identifier. Every other path gets the dosing-table identifier.
    @PluginMethod
    public void fetchSanfordToolHtml(PluginCall call) {
        String toolUrl = call.getString("url", "").trim();
        SANFORD_EXECUTOR.execute(() -> {
            try {
                File root = BooksStorageHelper.resolveWritableFileRoot(getContext());
                String assetPath = SanfordAssetStore.resolveAssetPathFromToolUrl(toolUrl);
                if (assetPath.isEmpty()) {
                    rejectOnUiThread(call, new Exception("Invalid Sanford tool URL."));
                    return;
                }
                SanfordAssetStore.AssetPayload payload = SanfordAssetStore.readAsset(root, assetPath);
                if (payload == null || payload.data == null || payload.data.length == 0) {
                    rejectOnUiThread(call, new Exception("Sanford tool asset not found."));
                    return;
                }
                String html = new String(payload.data, StandardCharsets.UTF_8);
                String id = SanfordAssetStore.extractTableIdFromToolUrl(toolUrl);
                String normalizedPath = assetPath.toLowerCase(java.util.Locale.US).replace('\\', '/');
                if (normalizedPath.contains("/sg-one-tools/sg-one-calculators/")) {
                    html = SanfordAssetStore.applyCalculatorIdentifier(html, id);
                } else {
                    html = SanfordAssetStore.applyDosingTableIdentifier(html, id);
                }
                JSObject response = new JSObject();
                response.put("html", html);
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    // Copies all call arguments into a plain JSONObject and runs the action on the Sanford thread.
    // Unlike Micromedex, a failure resolves with success false and a described error rather than
    // rejecting, and content results also pass through enhanceSanfordContentResult.
    private void invokeSanfordNative(PluginCall call, String action) {
        final JSONObject payload = new JSONObject();
        try {
            JSONObject requestPayload = toJsonObject(call.getData());
            java.util.Iterator<String> keys = requestPayload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                payload.put(key, requestPayload.get(key));
            }
        } catch (JSONException error) {
            call.reject("Invalid Sanford payload.");
            return;
        }

        SANFORD_EXECUTOR.execute(() -> {
            try {
                JSONObject nativeResponse = AndroidSanfordRunner.invoke(getContext(), action, payload);
                if ("content".equals(action)) {
                    nativeResponse = enhanceSanfordContentResult(getContext(), nativeResponse, payload);
                }
                JSObject response = JSObject.fromJSONObject(nativeResponse);
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                Log.e("MivitorSanford", "Sanford native call failed: " + action, error);
                JSObject response = new JSObject();
                response.put("success", false);
                response.put("error", describeNativeError(error));
                resolveOnUiThread(call, response);
            }
        });
    }

    /** Maps tool URLs to local HTTP URLs and registers rendered HTML as a local frame URL. */
    private static JSONObject enhanceSanfordContentResult(Context context, JSONObject nativeResponse, JSONObject payload) {
        // A response without success true, or without a result, is returned untouched.
        if (nativeResponse == null || !nativeResponse.optBoolean("success", false) || !nativeResponse.has("result")) {
            return nativeResponse;
        }
        try {
            JSONObject result = nativeResponse.getJSONObject("result");
            String html = result.optString("html", "");
            String toolUrl = result.optString("toolUrl", "");
            File booksRoot = BooksStorageHelper.resolveWritableFileRoot(context);
            // uuid comes from the result, then from the request payload, then defaults to doc. An
            // explicit empty string also becomes doc.
            String uuid = result.optString("uuid", payload.optString("uuid", "doc"));
            if (uuid.isEmpty()) {
                uuid = "doc";
            }
            // For a tool without rendered HTML, both toolUrl and toolFrameUrl become the local
            // HTTP URL.
            if (html.isEmpty() && !toolUrl.isEmpty()) {
                String frameUrl = SanfordAssetStore.toLocalHttpUrl(booksRoot, toolUrl);
                result.put("toolFrameUrl", frameUrl);
                result.put("toolUrl", frameUrl);
                nativeResponse.put("result", result);
                return nativeResponse;
            }
            // The URL of the registered HTML goes in documentFrameUrl for a plain document, or in
            // toolFrameUrl when a tool URL exists. With neither html nor toolUrl the response
            // stays unchanged.
            if (!html.isEmpty()) {
                String frameUrl = SanfordLocalAssetServer.registerRenderedHtml(booksRoot, uuid, html);
                if (toolUrl.isEmpty()) {
                    result.put("documentFrameUrl", frameUrl);
                } else {
                    result.put("toolFrameUrl", frameUrl);
                }
                result.put("html", html);
                nativeResponse.put("result", result);
            }
        } catch (Exception error) {
            // A frame failure is logged and the response is returned as it stands, possibly with
            // some fields already set.
            Log.w("MivitorSanford", "Sanford content frame registration failed", error);
        }
        return nativeResponse;
    }

    // Resolves granted true at once when permission is already held. Otherwise it asks and answers
    // in microphonePermissionCallback.
    @PluginMethod
    public void ensureMicrophonePermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject response = new JSObject();
            response.put("granted", true);
            call.resolve(response);
            return;
        }

        requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
    }

    // Storage permission is requested only when GalleryImageWriter reports that the device needs
    // the legacy permission; otherwise the write goes ahead directly.
    @PluginMethod
    public void saveImageToGallery(PluginCall call) {
        String base64 = call.getString("base64", "");
        if (base64 == null || base64.trim().isEmpty()) {
            call.reject("Image data is missing.");
            return;
        }
        if (GalleryImageWriter.requiresLegacyPermission()) {
            if (getPermissionState("gallery") != PermissionState.GRANTED) {
                requestPermissionForAlias("gallery", call, "galleryPermissionCallback");
                return;
            }
        }
        writeImageToGallery(call);
    }

    // Called by Capacitor after the permission dialog. Denial rejects the call, and a grant
    // continues with the same write.
    @PermissionCallback
    private void galleryPermissionCallback(PluginCall call) {
        if (getPermissionState("gallery") != PermissionState.GRANTED) {
            call.reject("Storage permission denied.");
            return;
        }
        writeImageToGallery(call);
    }

    // Reads the arguments from the call again, so the direct path and the permission callback
    // share it. Decoding and writing run on the cached pool and the call is settled from that
    // worker thread. Bad Base64 also ends in the rejection, and a missing uri or path becomes an
    // empty string.
    private void writeImageToGallery(PluginCall call) {
        String base64 = call.getString("base64", "");
        String filename = call.getString("filename", "image.png");
        String mimeType = call.getString("mimeType", "image/png");
        OFFLINE_READER_EXECUTOR.execute(() -> {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                Context context = getContext();
                GalleryImageWriter.SavedImage saved = GalleryImageWriter.write(context, data, filename, mimeType);
                JSObject response = new JSObject();
                response.put("ok", true);
                response.put("uri", saved.uri != null ? saved.uri.toString() : "");
                response.put("path", saved.path != null ? saved.path : "");
                call.resolve(response);
            } catch (Exception error) {
                call.reject("Could not save the image to the gallery.", error);
            }
        });
    }

    // A rejection still carries granted false as its data.
    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject response = new JSObject();
        response.put("granted", granted);
        if (granted) {
            call.resolve(response);
        } else {
            call.reject("Microphone permission denied", response);
        }
    }

    // Lets lambdas throw checked exceptions, such as JSONException from the reader helpers.
    private interface ReaderAction {
        JSONObject run() throws Exception;
    }

    // Runs the action on the cached pool. Success and failure both return on the UI thread, and a
    // failure rejects with the text from describeNativeError.
    private void resolveReaderAsync(PluginCall call, ReaderAction action) {
        OFFLINE_READER_EXECUTOR.execute(() -> {
            try {
                JSObject response = JSObject.fromJSONObject(action.run());
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                rejectOnUiThread(call, error);
            }
        });
    }

    /**
     * Runs a drug-interaction action off the UI thread; failures resolve with success=false and an error message.
     */
    private void resolveDrugInteractionAsync(PluginCall call, ReaderAction action) {
        OFFLINE_READER_EXECUTOR.execute(() -> {
            try {
                // toBridgeSafeJsObject may fall back to a slim payload. The failure branch below
                // also includes empty interactions and duplicateTherapies, so callers can read
                // both arrays in either case.
                JSObject response = toBridgeSafeJsObject(action.run());
                resolveOnUiThread(call, response);
            } catch (Exception error) {
                Log.e("MivitorOfflineRead", "Drug interaction native call failed", error);
                JSObject response = new JSObject();
                response.put("success", false);
                response.put("error", describeNativeError(error));
                response.put("interactions", new JSArray());
                response.put("duplicateTherapies", new JSArray());
                resolveOnUiThread(call, response);
            }
        });
    }

    /** Converts the full payload, falling back to a slim copy if conversion fails. */
    private static JSObject toBridgeSafeJsObject(JSONObject payload) throws Exception {
        try {
            return JSObject.fromJSONObject(payload);
        } catch (Exception conversionError) {
            Log.w("MivitorOfflineRead", "Full drug-interaction payload failed Capacitor conversion; retrying slim payload", conversionError);
        }
        // Reached only after the full conversion threw. If the slim conversion also throws, the
        // exception goes to the caller's failure branch.
        return JSObject.fromJSONObject(slimDrugInteractionPayload(payload));
    }

    // Keeps success, error, checkedPairs, drugId, duplicateTherapies and results, and cuts each
    // interaction down to the sixteen copied fields. Entries in interactions that are not objects
    // are dropped, and missing counts default to 0.
    private static JSONObject slimDrugInteractionPayload(JSONObject source) throws JSONException {
        JSONObject slim = new JSONObject();
        slim.put("success", source.optBoolean("success", false));
        if (source.has("error") && !source.isNull("error")) {
            slim.put("error", source.optString("error", ""));
        }
        slim.put("checkedPairs", source.optInt("checkedPairs", 0));
        slim.put("drugId", source.optInt("drugId", 0));
        JSONArray duplicates = source.optJSONArray("duplicateTherapies");
        slim.put("duplicateTherapies", duplicates != null ? duplicates : new JSONArray());

        JSONArray interactions = source.optJSONArray("interactions");
        JSONArray slimInteractions = new JSONArray();
        if (interactions != null) {
            for (int index = 0; index < interactions.length(); index += 1) {
                JSONObject item = interactions.optJSONObject(index);
                if (item == null) continue;
                JSONObject compact = new JSONObject();
                copyOpt(item, compact, "id");
                copyOpt(item, compact, "summary");
                copyOpt(item, compact, "risk");
                copyOpt(item, compact, "riskRating");
                copyOpt(item, compact, "riskRatingLabel");
                copyOpt(item, compact, "severityId");
                copyOpt(item, compact, "severity");
                copyOpt(item, compact, "objectId");
                copyOpt(item, compact, "precipitantId");
                copyOpt(item, compact, "objectName");
                copyOpt(item, compact, "precipitantName");
                copyOpt(item, compact, "drug1Id");
                copyOpt(item, compact, "drug2Id");
                copyOpt(item, compact, "objectDrugId");
                copyOpt(item, compact, "precipitantDrugId");
                copyOpt(item, compact, "resultKey");
                slimInteractions.put(compact);
            }
        }
        slim.put("interactions", slimInteractions);

        JSONArray results = source.optJSONArray("results");
        if (results != null) {
            slim.put("results", results);
        }
        return slim;
    }

    // Copies a key only when it is present and not null, so absent fields stay absent instead of
    // becoming JSON null.
    private static void copyOpt(JSONObject source, JSONObject target, String key) throws JSONException {
        if (!source.has(key) || source.isNull(key)) {
            return;
        }
        target.put(key, source.get(key));
    }

    // Without an activity the call is resolved on the current thread.
    private void resolveOnUiThread(PluginCall call, JSObject response) {
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(response);
            return;
        }
        activity.runOnUiThread(() -> call.resolve(response));
    }

    /** Picks the first non-empty message from the error or its causes, else a fallback description. */
    private static String describeNativeError(Exception error) {
        // Example: an exception with a blank message whose cause says disk full gives disk full. A
        // null error gives offline-read-failed. When no message exists anywhere, an
        // IllegalStateException gets the fixed engine message and any other class gives its name,
        // for example NullPointerException (offline-read-failed).
        if (error == null) {
            return "offline-read-failed";
        }
        String message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        Throwable cause = error.getCause();
        while (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                return causeMessage.trim();
            }
            cause = cause.getCause();
        }
        if (error instanceof IllegalStateException) {
            return "Offline engine init conflict (Rhino ContextFactory). Restart the app; if it persists, rebuild the APK.";
        }
        return error.getClass().getSimpleName() + " (offline-read-failed)";
    }

    // Logs the described error, then rejects on the UI thread, or on the current thread when there
    // is no activity.
    private void rejectOnUiThread(PluginCall call, Exception error) {
        String message = describeNativeError(error);
        Log.e("MivitorOfflineRead", "Native offline read failed: " + message, error);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject(message);
            return;
        }
        activity.runOnUiThread(() -> call.reject(message));
    }

    /**
     * Reads an argument as a trimmed string, also accepting numbers and other bridge values.
     */
    private static String readStringPluginArg(PluginCall call, String key) {
        // A non-blank string is trimmed and used. A blank string or any other value falls back to
        // the raw entry in the call data.
        String fromString = call.getString(key);
        if (fromString != null && !fromString.trim().isEmpty()) {
            return fromString.trim();
        }
        try {
            Object value = call.getData().get(key);
            if (value == null) {
                return "";
            }
            if (value instanceof String) {
                return ((String) value).trim();
            }
            // Numbers are cut to whole values, so 42.0 and 42.9 both give 42.
            if (value instanceof Number) {
                return String.valueOf(((Number) value).longValue());
            }
            return String.valueOf(value).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    // Runs the action on the current plugin thread, so it suits quick reads. A failure is logged
    // and rejected with the text from describeNativeError.
    private void resolveReader(PluginCall call, ReaderAction action) {
        try {
            call.resolve(JSObject.fromJSONObject(action.run()));
        } catch (Exception error) {
            String message = describeNativeError(error);
            Log.e("MivitorOfflineRead", "Native offline read failed: " + message, error);
            call.reject(message);
        }
    }

    // Converts through JSON text to get a plain org.json object; toJsonArray does the same for
    // arrays.
    private static JSONObject toJsonObject(JSObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    private static JSONArray toJsonArray(JSArray value) throws JSONException {
        return new JSONArray(value.toString());
    }
}
