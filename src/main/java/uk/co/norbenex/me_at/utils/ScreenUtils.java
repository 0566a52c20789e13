package uk.co.norbenex.me_at.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import uk.co.norbenex.me_at.app.App;

public class ScreenUtils {

    /**
     * The full size of the display in pixels, system bars included.
     */
    public static Size getScreenSize(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * In pixels; 0 for a null context or when the system declares no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * The theme's actionBarSize in pixels, or 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getSystemBottomNavBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * densityDpi / 160, unrounded (DisplayMetrics.density is a rounded bucket value).
     */
    public static float getAccurateDensityFactor() {
        return App.instance.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * The physical pixels per inch along x and y.
     */
    public static PointF getActualScreenDensity(Activity activity) {
        DisplayMetrics metrics = getRealMetrics(activity);
        return new PointF(metrics.xdpi, metrics.ydpi);
    }

    public static String getScreenDensityReport(Activity activity) {
        DisplayMetrics metrics = getRealMetrics(activity);
        return "size = " + metrics.widthPixels + "x" + metrics.heightPixels + " px"
                + ", densityDpi = " + metrics.densityDpi
                + ", density = " + metrics.density
                + ", accurateDensityFactor = " + getAccurateDensityFactor()
                + ", scaledDensity = " + metrics.scaledDensity
                + ", xdpi = " + metrics.xdpi
                + ", ydpi = " + metrics.ydpi;
    }

    /**
     * Lets the content draw behind a transparent status bar.
     */
    public static void makeStatusBarTransparent(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Hides the status and navigation bars; a swipe from an edge shows them for a while.
     */
    public static void hideSystemUi(Window window) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * lightStyle means light (white) status bar icons for a dark background; otherwise dark icons.
     */
    public static void changeStatusBarContrastStyle(Window window, boolean lightStyle) {
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(!lightStyle);
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    private static int getSystemDimension(Context context, String name) {
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
