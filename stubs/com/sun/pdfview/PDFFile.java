// Stand-in for com.sun.pdfview.PDFFile (PDF renderer for Android): a PDF document, parsed with Apache
// PDFBox, whose pages (0-based) are rendered by the stand-in PDFPage.
// Robolectric loads com.sun.* classes outside its sandbox, so these two classes name no Android or
// app type in their signatures (the sandbox has its own copies, and the JVM would refuse the mix):
// the buffer is taken as the Supplier of its bytes, and PDFPage makes its Bitmap through the
// buffer's class loader.
package com.sun.pdfview;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.util.function.Supplier;

public class PDFFile {
    final byte[] bytes;
    final ClassLoader androidLoader;
    private final PDFPage.BBox[] boxes;

    public PDFFile(Supplier<byte[]> buffer) throws IOException {
        bytes = buffer.get();
        androidLoader = buffer.getClass().getClassLoader();
        try (PDDocument document = PDDocument.load(bytes)) {
            boxes = new PDFPage.BBox[document.getNumberOfPages()];
            for (int i = 0; i < boxes.length; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                boxes[i] = turned ? new PDFPage.BBox(box.getHeight(), box.getWidth())
                        : new PDFPage.BBox(box.getWidth(), box.getHeight());
            }
        }
    }

    public PDFPage getPage(int pageIndex) {
        return new PDFPage(this, pageIndex, boxes[pageIndex]);
    }
}
