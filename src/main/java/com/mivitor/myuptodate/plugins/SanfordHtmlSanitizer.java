package com.mivitor.myuptodate.plugins;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans Sanford HTML before it is rewritten and injected into WebView.
 */
final class SanfordHtmlSanitizer {

    private static final Pattern JSON_SCRIPT_BLOCK = Pattern.compile(
        "(<script\\b[^>]*\\btype=[\"']application/json[\"'][^>]*>)([\\s\\S]*?)(</script>)",
        Pattern.CASE_INSENSITIVE
    );

    private SanfordHtmlSanitizer() {}

    /**
     * Escapes every {@code </} inside the inner text of
     * {@code <script type="application/json">} blocks as {@code <\/}.
     */
    static String sanitizeEmbeddedJsonScripts(String html) {
        if (html == null || html.isEmpty()) return html;
        Matcher m = JSON_SCRIPT_BLOCK.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String open = m.group(1);
            String body = m.group(2).replace("</", "<\\/");
            m.appendReplacement(
                out,
                Matcher.quoteReplacement(open + body + m.group(3))
            );
        }
        m.appendTail(out);
        return out.toString();
    }
}
