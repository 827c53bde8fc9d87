/*
 * Stands in for Android's PdfRenderer under Robolectric. The constructor reads the whole file
 * once, rejects anything without a PDF header and counts page objects to get the page count.
 * openPage then builds real Page objects whose shadow reports one fixed size and paints every page
 * plain white.
 */
package com.nortania.nobali;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's PDF renderer, which Robolectric lacks (the real one is native): it reads the document's
 * pages from its page objects, refuses what is no PDF, and renders each page as a blank sheet.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The (?!s) lookahead skips the page-tree node, so "/Type /Pages" is not counted while "/Type
     * /Page" and "/Type/Page" each count as one page.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    /**
     * Robolectric injects the PdfRenderer this shadow belongs to; openPage passes it on as the
     * owner of each page it builds.
     */
    @RealObject
    private PdfRenderer real;
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The descriptor is read to its end into memory before any check, so the header test and
        // the page count both see the whole file.
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary streams inside the file cannot
        // break decoding or shift the regex matches.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // The header must sit at offset 0; a file with anything before "%PDF-" fails here with an
        // IOException.
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher m = PAGE.matcher(text);
        while (m.find()) pageCount++;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calls Page's own constructor through reflection; the ShadowPage constructor below is
        // empty, so nothing is set up for the index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    /** A page the size of a letter sheet in points. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        /**
         * Every page reports 612 x 792, whatever its index or the file's real page sizes.
         */
        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The whole bitmap is filled white; the clip, transform and render mode are ignored.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
