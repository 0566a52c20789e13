/*
 * Shows a CameraX preview inside a section and reports its progress to the script as emitted
 * events: started, notFound, error and permissionDenied. configure sizes the preview view,
 * registers the section with the top activity when that is a SurveyActivity, and checks the camera
 * permission, requesting it if missing. Once permission is held, startCamera resolves the camera
 * provider asynchronously. bindPreview then binds a preview for the front or back lens to the
 * activity's lifecycle. cameraPermissionsResultUpdated is public so the permission check can be
 * re-entered later, and closeCamera unbinds everything.
 */
package uk.co.norbenex.me_at.sections;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class CameraPreviewSection extends Section {
    /**
     * Request code passed to ActivityCompat.requestPermissions, so a permission result can be
     * matched to this request.
     */
    public static final int CAMERA_PERMISSIONS_REQUEST_CODE = 10;
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private PreviewView mPreviewView;
    private final String TAG = "CameraPreview > ";
    /**
     * The permission check and request loop over this list, which holds only the camera
     * permission.
     */
    private final List<String> CAMERA_PERMISSIONS = Collections.singletonList(Manifest.permission.CAMERA);
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;

    public CameraPreviewSection(Context context, JSObject jsSection, Float parentUsableWidth) {
        super(context, jsSection, parentUsableWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float parentUsableWidth) {
        mPreviewView = new PreviewView(context);
        return mPreviewView;
    }

    @Override
    public void configure() {
        try {
            super.configure();

            addCameraView();

            AppCompatActivity activity = (AppCompatActivity) App.instance.getTopActivity();
            // Registering with SurveyActivity gives that activity a reference to this section. Any
            // other activity only gets an error log, and the permission check still runs.
            if (activity instanceof SurveyActivity) {
                ((SurveyActivity) activity).setCameraPreviewSection(this);
            } else {
                LogManager.logError("Current activity must be survey activity, can handle camera preview!");
            }

            // First pass: request the permission if it is missing, but emit no permissionDenied,
            // since no result has arrived yet.
            cameraPermissionsResultUpdated(true, false);

        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    private void startCamera() {
        LogManager.log(TAG + "startCamera is called..");
        AppCompatActivity activity = (AppCompatActivity) App.instance.getTopActivity();
        if (activity == null) {
            LogManager.log(TAG + "Can't startCamera because top activity is null!");
            return;
        }
        // getInstance returns a future. The listener runs on the main thread once the future
        // completes, so get() there does not block, and a failure to obtain the provider is
        // emitted as an error.
        cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview(activity);
            } catch (ExecutionException | InterruptedException e) {
                dispatchError(e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }


    private void dispatchError(String errorMessage) {
        LogManager.log(TAG + "dispatchError is called with message: " + errorMessage);
        mJSCoreBridge.invoke(mJsSection, "emit", "error", errorMessage);
    }

    private void dispatchCameraNotFound() {
        LogManager.log(TAG + "dispatchCameraNotFound is called");
        mJSCoreBridge.invoke(mJsSection, "emit", "notFound");
    }

    private void dispatchCameraStarted() {
        LogManager.log(TAG + "dispatchCameraStarted is called!");
        mJSCoreBridge.invoke(mJsSection, "emit", "started");
    }

    private void dispatchCameraPermissionDenied() {
        LogManager.log(TAG + "dispatchCameraPermissionDenied is called!");
        mJSCoreBridge.invoke(mJsSection, "emit", "permissionDenied");
    }

    /**
     * requestPermissionIfNotGranted asks the system again when the permission is missing.
     * isCalledFromNotifiedCallback marks calls made after a permission result, and only those emit
     * permissionDenied. Both flags can apply in the same call.
     */
    public void cameraPermissionsResultUpdated(Boolean requestPermissionIfNotGranted, Boolean isCalledFromNotifiedCallback) {
        LogManager.log(TAG + "cameraPermissionsResultUpdated is called!, requestPermissionIfNotGranted = " + requestPermissionIfNotGranted);
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            LogManager.log(TAG + "Permissions not granted by the user.");
            if (isCalledFromNotifiedCallback) {
                dispatchCameraPermissionDenied();
            }
            if (requestPermissionIfNotGranted) {
                LogManager.log(TAG + "requestPermissions is called.");
                requestPermissions();
            }
        }
    }

    void bindPreview(AppCompatActivity lifecycleOwner) {

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector.Builder builder = new CameraSelector.Builder();
        String cameraFacing = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "cameraPosition");
        // Only the exact string "back" selects the rear lens. A missing cameraPosition or any
        // other value selects the front lens.
        CameraSelector cameraSelector = builder
                .requireLensFacing(cameraFacing != null && cameraFacing.equals("back") ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT)
                .build();

        // The preview frames are delivered to the section's PreviewView surface.
        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        // Clears any earlier binding first, so a repeated start does not bind the camera twice.
        cameraProvider.unbindAll();
        try {
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview);
            dispatchCameraStarted();
        } catch (Exception exception) {
            exception.printStackTrace();
            // bindToLifecycle reports that no camera matches the selector with
            // IllegalArgumentException, so that case becomes notFound. Every other failure is
            // emitted as an error with its message.
            if (exception instanceof IllegalArgumentException) {
                dispatchCameraNotFound();
            } else {
                dispatchError(exception.getMessage());
            }
        }
    }

    public void closeCamera() {
        // cameraProvider stays null until the provider future has completed, so an earlier call
        // does nothing. Failures while unbinding are only printed.
        if (cameraProvider != null) {
            try {
                cameraProvider.unbindAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addCameraView() {

        View containerView = getSectionView();
        ViewGroup.LayoutParams params = containerView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        containerView.setLayoutParams(params);

        // Both sides default to 85% of the width ScreenUtils reports, so a missing width or height
        // gives a square. For example, 400 gives 340 for each side, which Dp.toPx then converts.
        float defaultWidthAndHeight = (float) (ScreenUtils.getScreenSize(getContext()).getWidth() * 0.85);
        Float jsWidthDp = mJSCoreBridge.getFloat(mJsSection, WIDTH, defaultWidthAndHeight);
        Float jsHeightDp = mJSCoreBridge.getFloat(mJsSection, HEIGHT, defaultWidthAndHeight);
        Float jsWidthInPx = Dp.toPx(jsWidthDp);
        Float jsHeightInPx = Dp.toPx(jsHeightDp);
        // getLayoutParams returns the params object just set, so the pixel sizes below replace the
        // wrap-content values. intValue drops any fraction.
        ViewGroup.LayoutParams previewParams = containerView.getLayoutParams();
        previewParams.width = jsWidthInPx.intValue();
        previewParams.height = jsHeightInPx.intValue();
        mPreviewView.setLayoutParams(previewParams);
        // FILL_CENTER scales the camera image to fill the view and crops the overflow around the
        // centre.
        mPreviewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    }


    private boolean allPermissionsGranted() {
        final Activity activity = App.instance.getTopActivity();
        // Without a top activity this reports not granted, and requestPermissions then also
        // returns early, so the camera does not start.
        if (activity == null) return false;

        for (String permission : CAMERA_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions() {
        final Activity activity = App.instance.getTopActivity();
        if (activity == null) return;

        // toArray fills the pre-sized array in place.
        String[] permissions = new String[CAMERA_PERMISSIONS.size()];
        CAMERA_PERMISSIONS.toArray(permissions);
        ActivityCompat.requestPermissions(activity, permissions, CAMERA_PERMISSIONS_REQUEST_CODE);
    }

    @Override
    protected Section.SectionProxy getProxy(JSContext context) throws JSException {
        return new CameraPreviewSectionProxy(context);
    }

    interface CameraPreviewSectionJsExport extends JsExport {
    }

    /**
     * The export interface declares no methods, so this proxy adds none of its own.
     */
    class CameraPreviewSectionProxy extends SectionProxy implements CameraPreviewSectionJsExport {
        public CameraPreviewSectionProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, CameraPreviewSectionJsExport.class);
        }
    }
}
