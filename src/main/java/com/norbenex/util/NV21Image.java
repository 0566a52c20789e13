package com.norbenex.util;

/**
 * Class representing an NV21 formatted image.
 */
public class NV21Image {
    private static final String LOG_TAG = "NV21Image";

    private int mWidth;
    private int mHeight;
    private int mPixelCount;
    private int mSizeInBytes;
    private int mVByteOffset;
    private int mUByteOffset;

    /**
     * Constructor.
     *
     * @param width The width in pixels of the image.
     * @param height The height in pixels of the image.
     */
    public NV21Image(int width, int height) {
        mWidth  = width;
        mHeight = height;
        // The image takes 1.5 bytes per pixel: 640 x 480 gives 307200 + 153600 = 460800.
        mPixelCount = mWidth * mHeight;
        // Size in bytes =
        // Y Plane (width * height) +
        // V Plane (width * height >> 2) +
        // U Plane (width * height >> 2)
        mSizeInBytes = mPixelCount + (mPixelCount >>> 1);

        // V comes before U!
        mVByteOffset = mPixelCount;
        // Chroma follows the Y plane as interleaved V,U pairs, one pair per 2x2 pixel block, so U
        // is always the byte after V. For example, (5, 3) at width 640 gives V at pixelCount + 644
        // and U at pixelCount + 645.
        mUByteOffset = mVByteOffset + 1;
    }

    /**
     * Return the byte size of the image.
     *
     * @return The size of the image in bytes.
     */
    public int sizeInBytes() {
        return mSizeInBytes;
    }

    /**
     * Return the byte offset into the image for
     * the specified (x, y) location within the luminosity plane.
     *
     * @param xpos The horizontal pixel location.
     * @param ypos The vertical pixel location.
     *
     * @return The corresponding byte offset into the image.
     */
    public int yByteIndex(int xpos, int ypos) {
        // Y is one byte per pixel, row-major, with no row padding.
        return(ypos * mWidth + xpos);
    }

    /**
     * Return the byte offset into the image for
     * the specified (x, y) location within the blue chrominance plane.
     *
     * @param xpos The horizontal pixel location.
     * @param ypos The vertical pixel location.
     *
     * @return The corresponding byte offset into the image.
     */
    public int uByteIndex(int xpos, int ypos) {
        // The even and odd terms aggregate to divide by 2 and create
        // position pairs of bytes
        return(mUByteOffset + (ypos >>> 1) * mWidth + (xpos & 0xfffffffe));
    }

    /**
     * Return the byte offset into the image for
     * the specified (x, y) location within the red chrominance plane.
     *
     * @param xpos The horizontal pixel location.
     * @param ypos The vertical pixel location.
     *
     * @return The corresponding byte offset into the image.
     */
    public int vByteIndex(int xpos, int ypos) {
        // The even and odd terms aggregate to divide by 2 and create
        // position pairs of bytes
        return(mVByteOffset + (ypos >>> 1) * mWidth + (xpos & 0xfffffffe));
    }

    /**
     * Static method to predict the number of bytes that
     * an image of a given size will occupy.
     *
     * @param width The width of the image.
     * @param height The height of the image.
     *
     * @return The predicted size of the image.
     */
    static public int sizeInBytes(int width, int height) {
        // This is the same formula as the constructor, for sizing a buffer before an instance
        // exists.
        int pixels = width * height;
        return pixels + (pixels >>> 1);
    }
}
