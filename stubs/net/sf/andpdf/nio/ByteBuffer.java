// Stand-in for net.sf.andpdf.nio.ByteBuffer (PDF renderer for Android): wraps the bytes of a PDF file
// and supplies them to the stand-in com.sun.pdfview.PDFFile.
package net.sf.andpdf.nio;

import java.util.function.Supplier;

public class ByteBuffer implements Supplier<byte[]> {
    private final byte[] bytes;

    private ByteBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteBuffer NEW(byte[] bytes) {
        return new ByteBuffer(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }
}
