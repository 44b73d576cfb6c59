/*
 * Checks the static helper rules behind the books plugins: folder-name cleaning, free-space
 * estimates per install phase, flattening zip extraction and inlining of offline images into HTML.
 * Each test calls a helper directly with small inputs built on the spot.
 */
package com.mivitor.myuptodate.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivitor.myuptodate.Fixtures;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {

    /**
     * Arguments alternate entry name and text content; the zip is written into a temp folder from
     * Fixtures.
     */
    private static File zipOf(String... namesAndContents) throws Exception {
        File zip = new File(Fixtures.tempDir("rules"), "t.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int index = 0; index < namesAndContents.length; index += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[index]));
                out.write(namesAndContents[index + 1].getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void folderNamesAreMadeSafe() {
        // Outer spaces are trimmed, inner spaces become underscores, brackets and slashes are
        // dropped, and the inner two dots survive beside the x.
        assertEquals("My_Book_2026..x", BooksStorageHelper.safeFolderName(" My Book (2026)/..\\x "));
        // Leading dots are stripped.
        assertEquals("hidden", BooksStorageHelper.safeFolderName("..hidden"));
        // Non-Latin letters are kept, with the space again turned into an underscore.
        assertEquals("کتاب_من", BooksStorageHelper.safeFolderName("کتاب من"));
        // Input made only of whitespace yields an empty name.
        assertEquals("", BooksStorageHelper.safeFolderName("   "));
    }

    @Test
    public void requiredSpaceDependsOnPhaseAndKnownFolderSize() {
        // Download needs the archive plus the extracted size (100 + 300 = 400), extraction only
        // the extracted size (300); with no known size, 0 in download gives 200 and -1 in extract
        // gives 100.
        assertEquals(400L, BooksStorageHelper.estimateRequiredStorageBytes(100L, 300L, "download"));
        assertEquals(300L, BooksStorageHelper.estimateRequiredStorageBytes(100L, 300L, "extract"));
        assertEquals(200L, BooksStorageHelper.estimateRequiredStorageBytes(100L, 0L, "download"));
        assertEquals(100L, BooksStorageHelper.estimateRequiredStorageBytes(100L, -1L, "extract"));
    }

    @Test
    public void extractionDropsTheSharedTopFolderAndMacMetadata() throws Exception {
        File target = Fixtures.tempDir("flat");
        List<Integer> percents = new ArrayList<>();
        // Top is cut from the front of every path and __MACOSX entries are skipped, so only 4 + 2
        // = 6 bytes are written.
        long written = ZipExtractUtil.extractFlattened(
            zipOf("Top/a.db", "aaaa", "Top/sub/b.txt", "bb", "__MACOSX/Top/._a.db", "mac"), target, "Top", (done, percent) -> percents.add(percent));
        assertEquals(6L, written);
        assertTrue(new File(target, "a.db").isFile());
        assertTrue(new File(target, "sub/b.txt").isFile());
        assertFalse(new File(target, "Top").exists());
        assertFalse(new File(target, "__MACOSX").exists());
        // The last progress report is expected to be 100.
        assertEquals(100, (int) percents.get(percents.size() - 1));

        File mixed = Fixtures.tempDir("mixed");
        // The entries share no first folder, so their paths keep A and B; the given name AB
        // matches neither.
        ZipExtractUtil.extractFlattened(zipOf("A/x.db", "x", "B/y.db", "y"), mixed, "AB", (done, percent) -> {});
        assertTrue(new File(mixed, "A/x.db").isFile());
        assertTrue(new File(mixed, "B/y.db").isFile());
    }

    @Test
    public void offlineImagesReplaceAnExistingSourceAndSkipUnknownIds() throws Exception {
        File book = new File(BooksStorageHelper.resolveWritableFileRoot(RuntimeEnvironment.getApplication()), "Pdf");
        Fixtures.book(book, "pdf", "generic");
        // img1 exists in the fixture book, so its remote src becomes a data URL in place; gone is
        // unknown and its tag is left unchanged.
        String html = AndroidPdfHtmlUtil.injectOfflineImages(RuntimeEnvironment.getApplication(), "Pdf",
            "<img src=\"remote.png\" data-image-id=\"img1\"><img data-image-id=\"gone\">");
        assertTrue(html.startsWith("<img src=\"data:image/png;base64,"));
        assertFalse(html.contains("remote.png"));
        assertTrue(html.endsWith("<img data-image-id=\"gone\">"));
    }
}
