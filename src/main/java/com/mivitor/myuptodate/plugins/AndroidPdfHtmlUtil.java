/*
 * Turns stored content HTML into a standalone page for PDF export in two steps.
 * injectOfflineImages gives each image tag that carries a data-image-id a src data URL read from
 * the book's images.db. wrapPdfDocument places the result in a full HTML document with A4 print
 * styles. The first step returns the HTML unchanged when images.db is missing.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Prepares content HTML for PdfExportActivity: offline images inlined, wrapped in a printable page. */
final class AndroidPdfHtmlUtil {
    /**
     * Matches a whole <img> tag that has a data-image-id in either quote style, with the id in
     * group 1; tags without that attribute are not matched.
     */
    private static final Pattern OFFLINE_IMAGE = Pattern.compile(
        "<img\\b[^>]*\\bdata-image-id\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>",
        Pattern.CASE_INSENSITIVE);
    /**
     * A src attribute preceded by whitespace, with its value in double or single quotes.
     */
    private static final Pattern SRC_ATTRIBUTE = Pattern.compile("\\ssrc\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE);

    private AndroidPdfHtmlUtil() {}

    /** Fills each {@code <img data-image-id="ID">} with the book's image as a data URL. */
    static String injectOfflineImages(Context context, String folderName, String html) {
        File imagesDb = new File(BooksStorageHelper.resolveBookDirectory(context, folderName), "images.db");
        if (!imagesDb.isFile()) {
            return html;
        }
        SQLiteDatabase db = AndroidSqliteUtil.openReadOnly(imagesDb);
        try {
            // appendReplacement and appendTail copy unmatched text through unchanged while each
            // matched tag is replaced.
            Matcher matcher = OFFLINE_IMAGE.matcher(html);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                String tag = matcher.group();
                JSONObject row = AndroidSqliteUtil.queryOne(
                    db, "SELECT mime, data FROM images WHERE id = ?", new String[] { matcher.group(1) });
                // Ids with no row keep their original tag.
                if (row != null) {
                    String src = " src=\"" + AndroidLocalBookReader.dataUrl(row.optString("mime", "image/png"), row.optString("data", "")) + "\"";
                    Matcher srcMatcher = SRC_ATTRIBUTE.matcher(tag);
                    // An existing src is replaced; otherwise src is inserted right after <img,
                    // e.g. <img data-image-id="7"> becomes <img src="data:..." data-image-id="7">.
                    tag = srcMatcher.find()
                        ? srcMatcher.replaceFirst(Matcher.quoteReplacement(src))
                        : tag.replaceFirst("(?i)^<img", Matcher.quoteReplacement("<img" + src));
                }
                // quoteReplacement keeps $ and backslash characters in the tag from being read as
                // group references.
                matcher.appendReplacement(out, Matcher.quoteReplacement(tag));
            }
            matcher.appendTail(out);
            return out.toString();
        } finally {
            db.close();
        }
    }

    /** A complete printable A4 page around the content, marked with the book type. */
    static String wrapPdfDocument(Context context, String html, String bookType) {
        // The book type becomes a CSS class after lowercasing and removing everything but a-z,
        // 0-9, _ and -, e.g. "Topic Book!" gives book-topicbook and null gives book-.
        String type = String.valueOf(bookType == null ? "" : bookType).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "");
        return "<!DOCTYPE html><html dir=\"auto\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>@page{size:A4;margin:12mm;}"
            + "body{font-family:sans-serif;font-size:12pt;line-height:1.5;color:#000;background:#fff;margin:0;}"
            + "img{max-width:100%;height:auto;page-break-inside:avoid;}"
            + "table{border-collapse:collapse;max-width:100%;}td,th{border:1px solid #999;padding:4px;}"
            + "</style></head><body class=\"book-" + type + "\">" + html + "</body></html>";
    }
}
