package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyBooksHelper {
    /**
     * Every one of these must exist and be non-empty when info.json's type is "uptodate2" or
     * "uptodate", compared trimmed and lower-cased; it is a superset of GENERIC_REQUIRED_DB.
     */
    private static final String[] UPTODATE2_REQUIRED_DB = new String[] {
        "content.db",
        "toc.db",
        "search.db",
        "abstracts.db",
        "fts.db",
        "images.db",
        "thumbs.db"
    };

    /**
     * Required set for every other type, including a missing or blank type; it lacks search.db and
     * abstracts.db.
     */
    private static final String[] GENERIC_REQUIRED_DB = new String[] {
        "content.db",
        "toc.db",
        "fts.db",
        "images.db",
        "thumbs.db"
    };

    /**
     * For each of these package names, getDefaultLegacyScanPaths adds the external and internal
     * files folders and their books subfolders as scan candidates.
     */
    private static final String[] LEGACY_PACKAGE_NAMES = new String[] {
        "com.mivitor.myuptodate",
        "com.mivitor.medical"
    };

    private LegacyBooksHelper() {}

	/**
	 * Lighter check than hasRequiredDbFiles: only content.db and toc.db must be non-empty regular
	 * files, and info.json is not read. linkLegacyBookFolder relies on it for both source and
	 * target, and the directory scan uses it as a first filter before the full check.
	 */
	public static boolean isValidBookFolder(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		File contentDb = new File(dir, "content.db");
		File tocDb = new File(dir, "toc.db");
		return contentDb.isFile() && contentDb.length() > 0 && tocDb.isFile() && tocDb.length() > 0;
	}

    /**
     * A zero-length file counts as missing, the same as an absent one.
     */
    private static boolean isNonEmptyDbFile(File folder, String name) {
        File f = new File(folder, name);
        return f.isFile() && f.length() > 0;
    }

    /**
     * findFile returns null when no child has that name, which counts as missing.
     */
    private static boolean isNonEmptyDbFile(Context context, DocumentFile folder, String name) {
        DocumentFile f = folder.findFile(name);
        return f != null && f.isFile() && f.length() > 0;
    }

    private static boolean isUptodateInfoType(JSONObject info) {
        if (info == null) return false;
        // Trimming and lower-casing mean " UPTODATE " also selects the larger required set.
        String t = info.optString("type", "").trim().toLowerCase();
        return "uptodate2".equals(t) || "uptodate".equals(t);
    }

    public static boolean isUptodateFolderName(String name) {
        if (name == null) return false;
        String n = name.trim();
        // Accepts the word in any case, optionally followed by 4 to 8 digits with an optional
        // underscore or hyphen before them: "uptodate-12345" matches, while "uptodate123" (three
        // digits) and "uptodate_v1" do not.
        return n.matches("(?i)^uptodate([_\\-]?\\d{4,8})?$");
    }

	/**
	 * Returns null for a missing or empty info.json, any read or parse error, or an object lacking
	 * id or title, since every exception is swallowed.
	 */
	public static JSONObject readBookInfoJson(File dir) {
        if (dir == null || !dir.isDirectory()) return null;
        File infoFile = new File(dir, "info.json");
        if (!infoFile.isFile() || infoFile.length() <= 0) return null;
        try {
            String text = new String(Files.readAllBytes(infoFile.toPath()), StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(text);
            return normalizeBookInfoJson(obj);
        } catch (Exception e) {
            return null;
        }
	}

	/**
	 * Unlike the File overload, this one does not reject a zero-length file up front; empty text
	 * then fails to parse and still yields null.
	 */
	public static JSONObject readBookInfoJson(Context context, DocumentFile folder) {
		if (context == null || folder == null || !folder.isDirectory()) {
			return null;
		}
		DocumentFile infoFile = folder.findFile("info.json");
		if (infoFile == null || !infoFile.isFile()) {
			return null;
		}
		try (InputStream is = context.getContentResolver().openInputStream(infoFile.getUri())) {
			if (is == null) return null;
			// The \A delimiter (start of input) makes the single next() token the entire stream.
			Scanner scanner = new Scanner(is, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
			// An empty stream gives no token, and the resulting empty string makes the JSONObject
			// constructor throw, so the catch returns null.
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			JSONObject obj = new JSONObject(text);
			return normalizeBookInfoJson(obj);
		} catch (Exception ignored) {
			return null;
		}
	}

    /**
     * Builds a fresh object holding only recognised keys, trimmed; blank optional strings are left
     * out, so later optString calls see them as absent.
     */
    private static JSONObject normalizeBookInfoJson(JSONObject obj) throws JSONException {
        String id = obj.optString("id", "").trim();
        String title = obj.optString("title", "").trim();
        // id and title are the minimum for a book; without either, the whole info file is rejected
        // and scanners skip the folder.
        if (id.isEmpty() || title.isEmpty()) {
            return null;
        }
        JSONObject out = new JSONObject();
        out.put("id", id);
        out.put("title", title);
        String folderName = obj.optString("folderName", "").trim();
        if (!folderName.isEmpty()) {
            out.put("folderName", folderName);
        }
        if (obj.has("folderSize")) {
            // optLong coerces the stored value and falls back to 0 when it cannot.
            out.put("folderSize", obj.optLong("folderSize"));
        }
        String iconFile = obj.optString("iconFile", "").trim();
        if (!iconFile.isEmpty()) {
            out.put("iconFile", iconFile);
        }
        String coverFile = obj.optString("coverFile", "").trim();
        if (!coverFile.isEmpty()) {
            out.put("coverFile", coverFile);
        }
        String type = obj.optString("type", "").trim();
        if (!type.isEmpty()) {
            out.put("type", type);
        }
        if (obj.has("version")) {
            out.put("version", obj.optInt("version"));
        }
        if (obj.has("descriptions")) {
            // optString stringifies a non-string value, so an array or object here ends up stored
            // as its JSON text.
            out.put("descriptions", obj.optString("descriptions", ""));
        }
        return out;
    }

    /**
     * packageHint is always set, while bookInfo is set only when non-null.
     */
    private static void attachBookInfo(JSONObject item, JSONObject bookInfo, String packageHint) throws JSONException {
        if (bookInfo != null) {
            item.put("bookInfo", bookInfo);
        }
        item.put("packageHint", packageHint);
    }

	public static boolean hasRequiredDbFiles(File folder, JSONObject bookInfo) {
		if (folder == null || !folder.isDirectory() || bookInfo == null) {
			return false;
		}
        // The loop below stops at the first missing or empty file; a null bookInfo has already
        // failed above.
        String[] required = isUptodateInfoType(bookInfo) ? UPTODATE2_REQUIRED_DB : GENERIC_REQUIRED_DB;
        for (String name : required) {
            if (!isNonEmptyDbFile(folder, name)) {
                return false;
            }
        }
        return true;
    }

	public static boolean hasRequiredDbFiles(Context context, DocumentFile folder, JSONObject bookInfo) {
		if (context == null || folder == null || !folder.isDirectory() || bookInfo == null) {
			return false;
		}
        // Same rule as the File overload, with each lookup done through DocumentFile.findFile.
        String[] required = isUptodateInfoType(bookInfo) ? UPTODATE2_REQUIRED_DB : GENERIC_REQUIRED_DB;
        for (String name : required) {
            if (!isNonEmptyDbFile(context, folder, name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Type "uptodate" or "uptodate2" gives "uptodate2", any other non-empty type gives "generic",
     * and a blank type or null info gives "unknown". The folder argument is not read, and the tree
     * scan passes null.
     */
    public static String detectPackageHint(File folder, JSONObject bookInfo) {
        if (bookInfo == null) {
			return "unknown";
		}
        String t = bookInfo.optString("type", "").trim().toLowerCase();
        if ("uptodate2".equals(t) || "uptodate".equals(t)) {
			return "uptodate2";
		}
		if (!t.isEmpty()) {
			return "generic";
		}
		return "unknown";
	}

	/**
	 * Skips nameless entries, the "_downloads" folder and any hidden entry whose name starts with
	 * a dot.
	 */
	private static boolean shouldSkipScanEntry(String entryName) {
		if (entryName == null || entryName.isEmpty()) {
			return true;
		}
		if ("_downloads".equals(entryName)) {
			return true;
		}
		if (entryName.startsWith(".")) {
			return true;
		}
		return false;
	}

    /**
     * Checks only the immediate subfolders of root; an item that fails to serialize is dropped
     * instead of ending the scan.
     */
    private static JSONArray scanDirectBookFolders(File root) {
        JSONArray out = new JSONArray();
        if (root == null || !root.isDirectory()) return out;
        File[] children = root.listFiles();
        if (children == null) return out;
        for (File child : children) {
            if (!child.isDirectory() || shouldSkipScanEntry(child.getName())) continue;
            JSONObject bookInfo = readBookInfoJson(child);
            if (bookInfo == null || !hasRequiredDbFiles(child, bookInfo)) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("folderName", child.getName());
                item.put("absolutePath", child.getAbsolutePath());
                attachBookInfo(item, bookInfo, detectPackageHint(child, bookInfo));
                out.put(item);
            } catch (JSONException ignored) {}
        }
        return out;
    }

	/**
	 * Concatenates lists in argument order, keeping the first item for each trimmed absolutePath
	 * and dropping items with no path. Given [A(/x), B(/y)] and [C(/x)], the output is A, B.
	 */
	private static JSONArray mergeFolderLists(JSONArray... lists) {
		JSONArray out = new JSONArray();
		LinkedHashSet<String> seen = new LinkedHashSet<>();
		for (JSONArray list : lists) {
			if (list == null) continue;
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				if (item == null) continue;
                String path = item.optString("absolutePath", "").trim();
                if (path.isEmpty() || seen.contains(path)) continue;
                seen.add(path);
                out.put(item);
            }
        }
        return out;
    }

    public static JSONArray scanLegacyBooksDirectory(Context context, String rootPath) {
		if (rootPath == null || rootPath.trim().isEmpty()) return new JSONArray();
		String trimmed = rootPath.trim();
		// Tree URIs need DocumentFile access, and that scan goes only one level deep.
		if (trimmed.startsWith("content://")) {
			return scanLegacyBooksTree(context, trimmed);
		}
		File root = new File(trimmed);
        if (!root.isDirectory()) return new JSONArray();

		File[] direct = root.listFiles();
		// With no listing, only the direct scan runs; it returns an empty array itself when its
		// own listing is null.
		if (direct == null) {
			return scanDirectBookFolders(root);
		}

        ArrayList<JSONArray> lists = new ArrayList<>();
        // Direct results go first, so mergeFolderLists keeps them over any duplicate found deeper.
        lists.add(scanDirectBookFolders(root));

        for (File child : direct) {
			if (!child.isDirectory() || shouldSkipScanEntry(child.getName())) continue;
            // A child that is itself a complete book is already covered by the direct scan
            if (isValidBookFolder(child)) {
                JSONObject childBookInfo = readBookInfoJson(child);
                if (childBookInfo != null && hasRequiredDbFiles(child, childBookInfo)) {
                    continue;
                }
            }
            // Non-book children are treated as containers, so root/books/BookA is found through
            // the child "books".
            lists.add(scanDirectBookFolders(child));
        }
        return mergeFolderLists(lists.toArray(new JSONArray[0]));
    }

	/**
	 * absolutePath here holds the child's document URI string, not a filesystem path. Any
	 * exception, such as a bad URI or lost permission, ends the scan and returns the items
	 * collected up to that point.
	 */
	public static JSONArray scanLegacyBooksTree(Context context, String treeUriString) {
		JSONArray out = new JSONArray();
		if (context == null || treeUriString == null || treeUriString.trim().isEmpty()) {
			return out;
		}
		try {
			DocumentFile treeDir = DocumentFile.fromTreeUri(context, Uri.parse(treeUriString.trim()));
			if (treeDir == null || !treeDir.isDirectory()) {
				return out;
			}
			DocumentFile[] children = treeDir.listFiles();
			for (DocumentFile child : children) {
				if (child == null || !child.isDirectory()) {
					continue;
				}
				String entryName = child.getName();
				if (entryName == null || entryName.isEmpty()) {
					continue;
				}
				// Same skip rule as shouldSkipScanEntry.
				if ("_downloads".equals(entryName) || entryName.startsWith(".")) {
					continue;
				}
				JSONObject bookInfo = readBookInfoJson(context, child);
				if (bookInfo == null || !hasRequiredDbFiles(context, child, bookInfo)) {
					continue;
				}
				JSONObject item = new JSONObject();
				item.put("folderName", entryName);
				item.put("absolutePath", child.getUri().toString());
				attachBookInfo(item, bookInfo, detectPackageHint(null, bookInfo));
				out.put(item);
			}
		} catch (Exception ignored) {
		}
		return out;
	}

	/**
	 * Candidate roots in priority order, with the app's default books root first; the
	 * LinkedHashSet drops repeats and keeps first-insertion order. Existence is not checked here,
	 * and scanLegacyBooksDirectory returns an empty array for any path that is not a directory.
	 */
	public static List<String> getDefaultLegacyScanPaths(Context context) {
		Set<String> paths = new LinkedHashSet<>();
		paths.add(BooksStorageHelper.getDefaultBooksRootPath(context));

		File ext = context.getExternalFilesDir(null);
		if (ext != null) {
			paths.add(ext.getAbsolutePath());
			paths.add(new File(ext, "books").getAbsolutePath());
		}

		File internal = context.getFilesDir();
		if (internal != null) {
			paths.add(internal.getAbsolutePath());
			paths.add(new File(internal, "books").getAbsolutePath());
		}

		for (String pkg : LEGACY_PACKAGE_NAMES) {
			paths.add(new File("/storage/emulated/0/Android/data/" + pkg + "/files").getAbsolutePath());
			paths.add(new File("/storage/emulated/0/Android/data/" + pkg + "/files/books").getAbsolutePath());
			paths.add(new File("/data/data/" + pkg + "/files").getAbsolutePath());
			paths.add(new File("/data/data/" + pkg + "/files/books").getAbsolutePath());
		}

		return new ArrayList<>(paths);
	}

	/**
	 * Map a scanned legacy folder into the app books directory via a symbolic link.
	 */
    public static JSONObject linkLegacyBookFolder(Context context, String sourceAbsolutePath, String folderName) {
		// result reports ok with linkedPath, adds alreadyLinked when no new link was made, or
		// carries error: "missing-params", "invalid-source" or the link exception's message.
		JSONObject result = new JSONObject();
		try {
			// An empty name after safeFolderName counts as a missing parameter.
			String safeName = BooksStorageHelper.safeFolderName(folderName);
			if (safeName.isEmpty() || sourceAbsolutePath == null || sourceAbsolutePath.trim().isEmpty()) {
				result.put("ok", false);
				result.put("error", "missing-params");
				return result;
			}
			File source = new File(sourceAbsolutePath.trim());
			File displayRoot = BooksStorageHelper.resolveWritableFileRoot(context);
			File target = new File(displayRoot, safeName);

            if (!isValidBookFolder(source)) {
                result.put("ok", false);
                result.put("error", "invalid-source");
                return result;
            }
            // A target that already passes the book check, whether an earlier link or a real
            // folder, is reported without being touched.
            if (isValidBookFolder(target)) {
				result.put("ok", true);
				result.put("linkedPath", target.getAbsolutePath());
				result.put("alreadyLinked", true);
				return result;
			}
            // Keeps the delete below from acting on the source folder itself.
            if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
				result.put("ok", true);
				result.put("linkedPath", target.getAbsolutePath());
				result.put("alreadyLinked", true);
				return result;
			}
			// Clears a leftover non-book entry, such as a broken link or partial folder, because
			// createSymbolicLink fails when the link path already exists.
			if (target.exists()) {
				deleteRecursively(target);
			}
			try {
				Path linkPath = target.toPath();
				Path sourcePath = source.toPath();
				Files.createSymbolicLink(linkPath, sourcePath);
				result.put("ok", true);
				result.put("linkedPath", target.getAbsolutePath());
				return result;
			} catch (Exception symlinkErr) {
                // When the link cannot be made but the source already sits directly in the books
                // root, the source path itself is reported as the linked location.
                if (source.getParentFile() != null && displayRoot.getAbsolutePath().equals(source.getParentFile().getAbsolutePath())) {
					result.put("ok", true);
					result.put("linkedPath", source.getAbsolutePath());
					result.put("alreadyLinked", true);
					return result;
				}
				result.put("ok", false);
				result.put("error", symlinkErr.getMessage() != null ? symlinkErr.getMessage() : "link-failed");
				return result;
			}
		} catch (JSONException e) {
			// A JSONException while building result is rethrown unchecked instead of being
			// returned as an error object.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth-first: children go before their parent so the parent's delete does not hit a non-empty
	 * folder. Delete results are not checked.
	 */
	private static void deleteRecursively(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		// A link left by an earlier linkLegacyBookFolder is removed itself; its folder is not emptied.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] kids = f.listFiles();
			if (kids != null) {
				for (File kid : kids) {
					deleteRecursively(kid);
				}
			}
		}
		//noinspection ResultOfMethodCallIgnored
		f.delete();
	}
}
