package com.norbenex.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A helper for interfacing to the Android camera packages to capture
 * preview images at minimum frame-rate and image size.
 * <p>
 * A more modern approach is to use the Android Camera2 APIs, but the older
 * APIs are used here.
 */
public class CameraPreviewHelper implements Camera.PreviewCallback {
    private static final String LOG_TAG = "CameraPreviewHelper";

    private static final int DEFAULT_MIN_CAPTURE_FPS = 10;
    private static final int DEFAULT_MIN_CAPTURE_WIDTH = 176;
    private static final int DEFAULT_MIN_CAPTURE_HEIGHT = 144;

    /**
     * Camera FPS ranges are in frames per second times 1000, so 10 fps is stored as 10000.
     */
    private int mMinCaptureFP1000S;
    private int mMinCaptureWidth;
    private int mMinCaptureHeight;

    private Camera mCamera;

    private byte[] mImageDataBuffer1;
    private byte[] mImageDataBuffer2;

    private IPreviewReceiver mPreviewReceiver;


    public interface IPreviewReceiver {
        void prImageSize(int width, int height);
        void prImage(byte[] imageData);
    };


    /**
     * Default constructor.
     */
    public CameraPreviewHelper() {
        this(DEFAULT_MIN_CAPTURE_FPS);
    }


    /**
     * Constructor allowing selection of minimum frame rate.
     * @param minFramesPerSecond    Desired minimum frames-per-second for
     *                              capture.
     */
    public CameraPreviewHelper(int minFramesPerSecond) {
        super();

        setMinCaptureFPS(minFramesPerSecond);
    }


    /**
     * Constructor allowing selection of minimum image capture size.
     * @param minFramesPerSecond    Desired minimum frames-per-second for
     *                              capture.
     * @param minWidth              Desired minimum image width
     * @param minHeight             Desired minimum image height
     */
    public CameraPreviewHelper(int minFramesPerSecond, int minWidth, int minHeight) {
        super();

        setMinCaptureFPS(minFramesPerSecond);
        setMinCaptureSize(minWidth, minHeight);
    }


    // ----------------------------------------------------------------
    // Implement Camera.PreviewCallback interface
    // ----------------------------------------------------------------


    @Override
    public void onPreviewFrame(byte[] previewData, Camera camera) {
        mPreviewReceiver.prImage(previewData);
        // With setPreviewCallbackWithBuffer, frames arrive only in queued buffers, so each one
        // must be returned or the preview stalls once both are used; the receiver must be done
        // with the array before returning, because it is reused.
        mCamera.addCallbackBuffer(previewData);
    }


    // ----------------------------------------------------------------
    // Class members
    // ----------------------------------------------------------------


    /**
     * Set the minimum frame capture rate.
     * @param framesPerSecond   Desired minimum frames-per-second
     */
    public void setMinCaptureFPS(int framesPerSecond) {
        mMinCaptureFP1000S = framesPerSecond * 1000;
    }


    /**
     * Set the minimum preview image size.
     * @param minWidth  Desired minimum image width
     * @param minHeight Desired minimum image height
     */
    public void setMinCaptureSize(int minWidth, int minHeight) {
        mMinCaptureWidth = minWidth;
        mMinCaptureHeight = minHeight;
    }


    /**
     * Begin capturing images to receiver.
     *
     * A {@link android.view.SurfaceView} is required, even if the preview
     * will not be displayed.
     *
     * @param svDummy           A surface to host the preview source
     * @param previewReceiver   Receiver for preview images
     * @return                  True if capture is successfully started
     */
    public boolean startCapture(SurfaceView svDummy, IPreviewReceiver previewReceiver) {
        // A second call while running keeps the existing camera and receiver and still reports
        // success.
        if (mCamera != null) {
            Log.w(LOG_TAG, "Camera image capture should already be running");
            return true;
        }

        mPreviewReceiver = previewReceiver;

        try {
            // On failure the helper stays stopped and can be started again.
            mCamera = Camera.open();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to open camera", e);
            mCamera = null;
            return false;
        }

        if (mCamera == null) {
            Log.e(LOG_TAG, "Unable to open camera");
            return false;
        }

        Camera.Parameters params = mCamera.getParameters();
        for (int format : params.getSupportedPreviewFormats()) {
            Log.i(LOG_TAG, "Supported preview format: " +
                    CameraPreviewHelper.imageFormatStringFrom(format));
        }

        Camera.Size currentSize = params.getPreviewSize();
        Log.i(LOG_TAG, "Current preview size: " + currentSize.width + "x" + currentSize.height);

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        if (previewSizes.size() < 1) {
            Log.e(LOG_TAG, "No supported preview sizes found");
            mCamera.release();
            mCamera = null;
            return false;
        }

        // The sorted order is the order in which the loop below tries sizes.
        Collections.sort(previewSizes, new ImageSizeComparator(mMinCaptureWidth, mMinCaptureHeight));

        List<int[]> previewFpsRanges = params.getSupportedPreviewFpsRange();
        if (previewFpsRanges.size() < 1) {
            Log.e(LOG_TAG, "No supported preview sizes found");
            mCamera.release();
            mCamera = null;
            return false;
        }

        int chosenFpsMin = previewFpsRanges.get(0)[0];
        int chosenFpsMax = previewFpsRanges.get(0)[1];

        for (int[] fpsRange : previewFpsRanges) {
            int rangeFpsMin = fpsRange[0];
            int rangeFpsMax = fpsRange[1];
            Log.i(LOG_TAG, "Supported preview FPS range: " +
                    (rangeFpsMin / 1000) + " -> " + (rangeFpsMax / 1000));
            // While the chosen minimum is below the target, any range with a higher minimum wins;
            // once a range meets the target at both ends, one with a lower minimum or maximum
            // wins. With a target of 10000 and ranges [7500,30000], [15000,15000], [10000,30000]
            // in that order, the choice moves to 15000..15000 and ends at 10000..30000.
            if (((chosenFpsMin < mMinCaptureFP1000S) && (rangeFpsMin > chosenFpsMin)) ||
                    ((rangeFpsMin >= mMinCaptureFP1000S) && (rangeFpsMax >= mMinCaptureFP1000S) &&
                            ((rangeFpsMin < chosenFpsMin) || (rangeFpsMax < chosenFpsMax)))) {
                chosenFpsMin = rangeFpsMin;
                chosenFpsMax = rangeFpsMax;
            }
        }

        Log.i(LOG_TAG, "Choosing preview FPS range: " +
                (chosenFpsMin / 1000) + " -> " + (chosenFpsMax / 1000));

        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewFpsRange(chosenFpsMin, chosenFpsMax);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        for (Camera.Size size : previewSizes) {
            Log.i(LOG_TAG, "Trying preview size: " + size.width + "x" + size.height);

            params.setPreviewSize(size.width, size.height);
            // If setting the parameters or the display or starting the preview throws, the next
            // size is tried with the same format, FPS range and torch mode.

            try {
                mCamera.setParameters(params);
                mCamera.setPreviewDisplay(svDummy.getHolder());
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.startPreview();

                // The receiver learns the size before any frame can arrive, since buffers are
                // queued only after this.
                mPreviewReceiver.prImageSize(size.width, size.height);

                int imageBufferSize = NV21Image.sizeInBytes(size.width, size.height);
                // Two buffers let the camera fill one frame while the receiver handles the other.
                mImageDataBuffer1 = new byte[imageBufferSize];
                mImageDataBuffer2 = new byte[imageBufferSize];
                mCamera.addCallbackBuffer(mImageDataBuffer1);
                mCamera.addCallbackBuffer(mImageDataBuffer2);

                Log.i(LOG_TAG, "Camera image capture started");
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to start preview", e);
            }
        }

        Log.e(LOG_TAG, "Unable to find a preview size that worked");
        mCamera.release();
        mCamera = null;
        return false;
    }


    /** Stop capture of images. */
    public void stopCapture() {
        if (mCamera == null) {
            Log.w(LOG_TAG, "Camera image capture shouldn't currently be running");
            return;
        }

        mCamera.stopPreview();

        Log.i(LOG_TAG, "Camera image capture stopped");

        mCamera.setPreviewCallback(null);
        mImageDataBuffer1 = null;
        mImageDataBuffer2 = null;
        mCamera.release();
        mCamera = null;
    }


    /** Get a meaningful string for the image format. */
    public static String imageFormatStringFrom(int imageFormat) {
        String name;
        switch (imageFormat) {
            case ImageFormat.JPEG: name = "JPEG"; break;
            case ImageFormat.NV16: name = "NV16"; break;
            case ImageFormat.NV21: name = "NV21"; break;
            case ImageFormat.YUY2: name = "YUY2"; break;
            case ImageFormat.YV12: name = "YV12"; break;
            case ImageFormat.RGB_565: name = "RGB_565"; break;
            case ImageFormat.RAW10: name = "RAW10"; break;
            case ImageFormat.RAW_SENSOR: name = "RAW_SENSOR"; break;
            case ImageFormat.YUV_420_888: name = "YUV_420_888"; break;
            case ImageFormat.UNKNOWN: name = "UNKNOWN"; break;
            // Any format not listed above gets this placeholder.
            default: name = "** Invalid **"; break;
        }
        return name;
    }


    /** Comparator for size of images. */
    private class ImageSizeComparator implements Comparator<Camera.Size> {
        private int mMinWidth;
        private int mMinHeight;

        ImageSizeComparator(int minWidth, int minHeight) {
            super();

            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        @Override
        public int compare(Camera.Size o1, Camera.Size o2) {
            // A size counts as too small only when both width and height are below the minimum;
            // one dimension meeting it is enough.
            boolean bo1TooSmall = (o1.width < mMinWidth) && (o1.height < mMinHeight);
            boolean bo2TooSmall = (o2.width < mMinWidth) && (o2.height < mMinHeight);

            // Pairs involving a too-small size sort widest first; pairs that both meet the minimum
            // sort narrowest first.
            if (bo1TooSmall && bo2TooSmall) {
                return o2.width - o1.width;
            } else if (bo1TooSmall || bo2TooSmall) {
                return o2.width - o1.width;
            } else {
                return o1.width - o2.width;
            }
        }
    }
}
