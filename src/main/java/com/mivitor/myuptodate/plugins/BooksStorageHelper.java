package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where offline book packages live: the default app folder, one of the app's storage locations,
 * a custom file root, or a storage-access tree chosen by the user (kept as a string).
 */
public final class BooksStorageHelper {
    private static final String PREFS_NAME = "mivitor_books_storage";
    private static final String KEY_CUSTOM_ROOT = "customRoot";
    private static final String KEY_TREE_URI = "treeUri";
    private static final String KEY_LOCATION_ID = "locationId";
    private static final String BOOKS_FOLDER = "books";
    private static final String LOCATION_INTERNAL = "internal";
    private static final String LOCATION_EXTERNAL_PREFIX = "external-";
    private static final String LOCATION_CUSTOM = "custom";

    private BooksStorageHelper() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getDefaultBooksRootPath(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, BOOKS_FOLDER).getAbsolutePath();
    }

    public static String getTreeUri(Context context) {
        return prefs(context).getString(KEY_TREE_URI, "");
    }

    private static String getCustomRoot(Context context) {
        return prefs(context).getString(KEY_CUSTOM_ROOT, "");
    }

    public static boolean hasCustomRoot(Context context) {
        return !getCustomRoot(context).isEmpty() || !getTreeUri(context).isEmpty();
    }

    public static void saveCustomFileRoot(Context context, String path) {
        prefs(context).edit().putString(KEY_CUSTOM_ROOT, path).remove(KEY_TREE_URI).apply();
    }

    public static void saveCustomTreeUri(Context context, String treeUri) {
        prefs(context).edit().putString(KEY_TREE_URI, treeUri).remove(KEY_CUSTOM_ROOT).apply();
    }

    public static void clearCustomRoot(Context context) {
        prefs(context).edit().remove(KEY_CUSTOM_ROOT).remove(KEY_TREE_URI).apply();
    }

    /** The custom root, else the tree, else the active file root. */
    public static String getActiveRootPath(Context context) {
        String custom = getCustomRoot(context);
        if (!custom.isEmpty()) {
            return custom;
        }
        String tree = getTreeUri(context);
        if (!tree.isEmpty()) {
            return tree;
        }
        return resolveWritableFileRoot(context).getAbsolutePath();
    }

    public static String getActiveLocationId(Context context) {
        if (!getCustomRoot(context).isEmpty()) {
            return LOCATION_CUSTOM;
        }
        String saved = prefs(context).getString(KEY_LOCATION_ID, "");
        if (!saved.isEmpty() && locationBase(context, saved) != null) {
            return saved;
        }
        return context.getExternalFilesDir(null) != null ? LOCATION_EXTERNAL_PREFIX + "0" : LOCATION_INTERNAL;
    }

    /** The app folder behind a location id, or null when that location is not there. */
    private static File locationBase(Context context, String locationId) {
        if (LOCATION_INTERNAL.equals(locationId)) {
            return context.getFilesDir();
        }
        if (!locationId.startsWith(LOCATION_EXTERNAL_PREFIX)) {
            return null;
        }
        try {
            int index = Integer.parseInt(locationId.substring(LOCATION_EXTERNAL_PREFIX.length()));
            File[] dirs = context.getExternalFilesDirs(null);
            return index >= 0 && index < dirs.length ? dirs[index] : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    public static JSONArray listAppStorageLocations(Context context) {
        JSONArray locations = new JSONArray();
        File[] external = context.getExternalFilesDirs(null);
        for (int index = -1; index < external.length; index++) {
            String id = index < 0 ? LOCATION_INTERNAL : LOCATION_EXTERNAL_PREFIX + index;
            File base = locationBase(context, id);
            if (base == null) {
                continue;
            }
            File root = new File(base, BOOKS_FOLDER);
            boolean available = root.isDirectory() || root.mkdirs();
            String label = index < 0 ? "Internal storage" : index == 0 ? "Device storage" : "SD card " + index;
            try {
                JSONObject location = new JSONObject();
                location.put("id", id);
                location.put("path", root.getAbsolutePath());
                location.put("label", label);
                location.put("available", available);
                location.put("availableBytes", available ? root.getUsableSpace() : 0L);
                locations.put(location);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        return locations;
    }

    /** Makes a listed location the active one and drops any custom root; null when it is not usable. */
    public static File setAppStorageLocation(Context context, String locationId) {
        File base = locationBase(context, locationId == null ? "" : locationId);
        if (base == null) {
            return null;
        }
        File root = new File(base, BOOKS_FOLDER);
        if (!root.isDirectory() && !root.mkdirs()) {
            return null;
        }
        prefs(context).edit().putString(KEY_LOCATION_ID, locationId).remove(KEY_CUSTOM_ROOT).remove(KEY_TREE_URI).apply();
        return root;
    }

    /** The active file root, created if missing. */
    public static File resolveWritableFileRoot(Context context) {
        String custom = getCustomRoot(context);
        File root;
        if (!custom.isEmpty()) {
            root = new File(custom);
        } else {
            File base = locationBase(context, getActiveLocationId(context));
            root = base != null ? new File(base, BOOKS_FOLDER) : new File(getDefaultBooksRootPath(context));
        }
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        return root;
    }

    public static File resolveBookDirectory(Context context, String folderName) {
        return new File(resolveWritableFileRoot(context), safeFolderName(folderName));
    }

    public static File ensureDownloadsDir(File root) {
        File downloads = new File(root, "_downloads");
        if (!downloads.isDirectory()) {
            downloads.mkdirs();
        }
        return downloads;
    }

    /** Letters, digits, '_', '-' and '.'; spaces become '_' and leading dots are dropped. */
    public static String safeFolderName(String folderName) {
        String trimmed = folderName == null ? "" : folderName.trim();
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < trimmed.length(); index++) {
            char c = trimmed.charAt(index);
            if (Character.isWhitespace(c)) {
                out.append('_');
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        int start = 0;
        while (start < out.length() && out.charAt(start) == '.') {
            start++;
        }
        return out.substring(start);
    }

    /** True when the book folder holds at least one non-empty .db file. */
    public static boolean isBookExtracted(Context context, String folderName) {
        String safe = safeFolderName(folderName);
        if (safe.isEmpty()) {
            return false;
        }
        DocumentFile treeFolder = findTreeChild(context, safe);
        if (treeFolder != null) {
            for (DocumentFile child : treeFolder.listFiles()) {
                String name = child.getName();
                if (child.isFile() && name != null && name.endsWith(".db") && child.length() > 0L) {
                    return true;
                }
            }
            return false;
        }
        File[] files = resolveBookDirectory(context, safe).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".db") && file.length() > 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void deleteBookFolderFromTree(Context context, String folderName) {
        DocumentFile child = findTreeChild(context, folderName);
        if (child != null) {
            child.delete();
        }
    }

    private static DocumentFile findTreeChild(Context context, String name) {
        String treeUri = getTreeUri(context);
        if (treeUri.isEmpty()) {
            return null;
        }
        DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        return tree == null ? null : tree.findFile(name);
    }

    /** Download needs room for the zip and the extracted folder; later phases only the folder. */
    public static long estimateRequiredStorageBytes(long zipBytes, long folderBytes, String phase) {
        long folder = folderBytes > 0L ? folderBytes : zipBytes;
        return "download".equals(phase) ? zipBytes + folder : folder;
    }

    /** Usable bytes of the active root, or -1 when unknown. */
    public static long getAvailableStorageBytes(Context context) {
        try {
            long usable = resolveWritableFileRoot(context).getUsableSpace();
            return usable > 0L ? usable : -1L;
        } catch (Exception error) {
            return -1L;
        }
    }

    public static void ensureStorageAvailable(Context context, long requiredBytes) {
        long available = getAvailableStorageBytes(context);
        if (available >= 0L && available < requiredBytes) {
            throw new IllegalStateException(
                "فضای ذخیره‌سازی کافی نیست. " + requiredBytes + " بایت لازم است و " + available + " بایت موجود است.");
        }
    }
}
