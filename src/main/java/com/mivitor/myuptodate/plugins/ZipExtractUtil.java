package com.mivitor.myuptodate.plugins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Extracts a book zip into a folder, dropping one top folder that every entry shares and
 * skipping macOS metadata, and reports progress as it writes.
 */
final class ZipExtractUtil {

    interface ProgressListener {
        void onProgress(long bytesDone, int percent);
    }

    private ZipExtractUtil() {}

    /** @return the number of bytes written */
    static long extractFlattened(File zipFile, File targetDir, String folderName, ProgressListener listener)
            throws IOException {
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
            List<ZipArchiveEntry> entries = new ArrayList<>();
            long totalBytes = 0L;
            Enumeration<ZipArchiveEntry> all = zip.getEntries();
            while (all.hasMoreElements()) {
                ZipArchiveEntry entry = all.nextElement();
                if (entry.getName().replace('\\', '/').startsWith("__MACOSX/")) {
                    continue;
                }
                entries.add(entry);
                totalBytes += Math.max(0L, entry.getSize());
            }
            if (entries.isEmpty()) {
                throw new IOException("The zip for " + folderName + " has no files.");
            }
            String prefix = sharedTopFolder(entries);
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            long written = 0L;
            int lastPercent = -1;
            byte[] buffer = new byte[64 * 1024];
            for (ZipArchiveEntry entry : entries) {
                String name = entry.getName().replace('\\', '/').substring(prefix.length());
                if (name.isEmpty()) {
                    continue;
                }
                File out = new File(targetDir, name);
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                        written += read;
                        int percent = totalBytes > 0L ? (int) Math.min(100L, written * 100L / totalBytes) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(written, percent);
                        }
                    }
                }
            }
            return written;
        }
    }

    /** "top/" when every entry sits under the same top folder, else "". */
    private static String sharedTopFolder(List<ZipArchiveEntry> entries) {
        String top = null;
        for (ZipArchiveEntry entry : entries) {
            String name = entry.getName().replace('\\', '/');
            int slash = name.indexOf('/');
            if (slash <= 0) {
                return "";
            }
            String first = name.substring(0, slash + 1);
            if (top == null) {
                top = first;
            } else if (!top.equals(first)) {
                return "";
            }
        }
        return top == null ? "" : top;
    }
}
