package com.norbenex.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that samples regularly-spaced locations of a decoded
 * {@link NV21Image}, and provides average luminosity (Y),
 * chrominance (U, V) and RGB.
 */
public class ImageColourExtractor {
    private static final String LOG_TAG = "ImageColourExtractor";

    /**
     * The grid is 8 by 8, so every extractor samples 64 points whatever the image size.
     */
    private static final int SAMPLE_GRID_SIZE = 8;

    private class YUVByteIndices {
        int yByteIndex;
        int uByteIndex;
        int vByteIndex;

        YUVByteIndices(int yByteIndex, int uByteIndex, int vByteIndex) {
            this.yByteIndex = yByteIndex;
            this.uByteIndex = uByteIndex;
            this.vByteIndex = vByteIndex;
        }
    }

    public class YUVRGBValues {
        public float y;
        public float u;
        public float v;

        public float r;
        public float g;
        public float b;

        YUVRGBValues(float yval, float uval, float vval) {

            y = yval;
            u = uval;
            v = vval;

            // U and V are stored offset by 128, so 128 means no colour difference. Red depends
            // only on V and blue only on U; clamp keeps each channel in [0, 255].
            final float adjustedU = u - 128.f;
            final float adjustedV = v - 128.f;
            r = clamp(y + 1.403f * adjustedV);
            g = clamp(y - 0.344f * adjustedU - 0.714f * adjustedV);
            b = clamp(y + 1.77f * adjustedU);
        }
    }

    private NV21Image mNV21Image;

    private List<YUVByteIndices> mSamplePointList;
    private int mSamplePointCount;
    private float mSumToAverageMultiplier;

    private int mWidth;
    private int mHeight;

    /**
     * Constructor.
     *
     * @param width The image width.
     * @param height The image height.
     */
    public ImageColourExtractor(int width, int height) {
        mWidth  = width;
        mHeight = height;

        mNV21Image = new NV21Image(mWidth, mHeight);
        Log.i(LOG_TAG, "Image size should be " + mNV21Image.sizeInBytes() + " bytes");

        // Generate list of YUV sample points in a grid
        final int xstep = mWidth / SAMPLE_GRID_SIZE;
        // A dimension under 8 gives a step of 0, so every sample along that axis falls on
        // coordinate 0.
        final int ystep = mHeight / SAMPLE_GRID_SIZE;

        // Sampling starts half a step in so points sit at cell centres. A width of 640 gives xstep
        // 80 and columns 40, 120, ..., 600.
        int ypos = ystep >>> 1;
        int ycount = 0;
        mSamplePointList = new ArrayList<YUVByteIndices>(SAMPLE_GRID_SIZE * SAMPLE_GRID_SIZE);

        while (ycount++ < SAMPLE_GRID_SIZE) {
            int xpos = xstep >>> 1;
            int xcount = 0;
            while (xcount++ < SAMPLE_GRID_SIZE) {
                int yByteIndex = mNV21Image.yByteIndex(xpos, ypos);
                int uByteIndex = mNV21Image.uByteIndex(xpos, ypos);
                int vByteIndex = mNV21Image.vByteIndex(xpos, ypos);
                mSamplePointList.add(new YUVByteIndices(yByteIndex, uByteIndex, vByteIndex));
                xpos += xstep;
            }
            ypos += ystep;
        }
        mSamplePointCount = mSamplePointList.size();
        // Multiplying by this 1/64 replaces a division per channel on each call.
        mSumToAverageMultiplier = 1.0f / mSamplePointCount;
        Log.i(LOG_TAG, "Generated " + mSamplePointCount + " sample points");
    }

    /**
     * Return the YUV and RGB colour values, averaged at the sample points.
     *
     * @param nv21Bytes NV21 encoding of image.
     * @return The averaged YUV and RGB colour values.
     */
    public YUVRGBValues getAveragedColourValues(byte[] nv21Bytes) {
        // Iterate over sample points to compute average luminosity (Y), chrominance (U, V) and hence RGB
        int ypos = mSamplePointCount - 1;
        // The sums cannot overflow an int, since each is at most 64 x 255 = 16320. Walking from
        // last to first does not change the result.
        int ysum = 0;
        int usum = 0;
        int vsum = 0;

        // nv21Bytes must use the width and height given to the constructor. The precomputed
        // indices are not checked against its length.
        while (ypos >= 0) {
            final YUVByteIndices indices = mSamplePointList.get(ypos);
            // & 0xff turns the signed Java byte into 0-255. Without it, values above 127 would add
            // in as negatives.
            ysum += (nv21Bytes[indices.yByteIndex] & 0xff);
            usum += (nv21Bytes[indices.uByteIndex] & 0xff);
            vsum += (nv21Bytes[indices.vByteIndex] & 0xff);
            ypos--;
        }

        final float yval = mSumToAverageMultiplier * ysum;
        final float uval = mSumToAverageMultiplier * usum;
        final float vval = mSumToAverageMultiplier * vsum;
        return new YUVRGBValues(yval, uval, vval);
    }

    /**
     * Accessor for target NV21Image.
     *
     * @return The internal {@link NV21Image}.
     */
    public NV21Image getImage() {
        return mNV21Image;
    }

    /* Clamp the given value to the fixed range of [0, 255], and return the clamped value.
     *
     */
    public static float clamp(float val) {
        if (val < 0.f) {
            return 0.f;
        }
        else if (val > 255.f) {
            return 255.f;
        }
        else {
            return val;
        }
    }

    /* Clamp the given value to the fixed range of [0, 255], and return the clamped value.
     *
     */
    public static int clamp(int val) {
        if (val < 0) {
            return 0;
        }
        else if (val > 255) {
            return 255;
        }
        else {
            return val;
        }
    }
}
