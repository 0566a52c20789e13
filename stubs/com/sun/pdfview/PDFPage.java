// Stand-in for com.sun.pdfview.PDFPage (PDF renderer for Android): one page of a PDFFile; its box in
// points, and its rendering (Apache PDFBox into a java.awt image whose pixels become an
// android.graphics.Bitmap; see PDFFile for why the Bitmap is made by reflection).
package com.sun.pdfview;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PDFPage {
    /** The page's size in points, turned as the page is shown. */
    public static final class BBox {
        private final float width;
        private final float height;

        BBox(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public float width() {
            return width;
        }

        public float height() {
            return height;
        }
    }

    private final PDFFile file;
    private final int pageIndex;
    private final BBox box;

    PDFPage(PDFFile file, int pageIndex, BBox box) {
        this.file = file;
        this.pageIndex = pageIndex;
        this.box = box;
    }

    public BBox getBBox() {
        return box;
    }

    /**
     * Renders the whole page stretched to width x height (the callers pass no clip) into an
     * android.graphics.Bitmap; drawbg fills white first, else the background stays transparent.
     * Rendering is finished on return.
     */
    @SuppressWarnings("unchecked")
    public <T> T getImage(int width, int height, Object clip, boolean drawbg, boolean wait) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try (PDDocument document = PDDocument.load(file.bytes)) {
            // PDFBox clears the page with the background colour first.
            graphics.setBackground(drawbg ? Color.WHITE : new Color(0, 0, 0, 0));
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.scale(width / box.width(), height / box.height());
            new PDFRenderer(document).renderPageToGraphics(pageIndex, graphics);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render PDF page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        try {
            Class<?> bitmap = Class.forName("android.graphics.Bitmap", true, file.androidLoader);
            Class<?> config = Class.forName("android.graphics.Bitmap$Config", true, file.androidLoader);
            return (T) bitmap.getMethod("createBitmap", int[].class, int.class, int.class, config)
                    .invoke(null, pixels, width, height, config.getField("ARGB_8888").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a Bitmap", e);
        }
    }
}
