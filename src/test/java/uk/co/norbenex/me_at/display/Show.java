package uk.co.norbenex.me_at.display;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** The display tests' shared steps: a one-screen survey of the given sections, what JS recorded, section views. */
final class Show {
    private Show() {
    }

    /** Runs script in the app's JS context; its result as JS ToString, or null when it threw. */
    static String js(String script) {
        JSValue value = JSCoreBridge.getInstance().eval(script);
        return value == null ? null : value.toString();
    }

    /**
     * Launches a survey whose only screen holds the sections of the JS array literal given, and returns its
     * SurveyActivity. JS gets rec(...) (appends its arguments to calls) and group(section) (processedSections
     * over section.sections, as containers ask for).
     */
    static Activity screen(Activity top, String sections) throws Exception {
        js("var calls = []; function rec() { calls.push(Array.prototype.slice.call(arguments)); }"
                + "function group(s) { s.processedSections = function () { return (this.sections || []).map(makeSection); }; return makeSection(s); }");
        js("SurveyHost.launchSurvey(makeSurvey({name: 't', screenAfterScreen: function (s) {"
                + " return s ? null : makeScreen({name: 's1', sections: " + sections + "}); }}))");
        return Launch.follow(top);
    }

    /** JSON of what JS recorded with rec(...) so far. */
    static String calls() {
        return js("JSON.stringify(calls)");
    }

    /** The section views under root made by the given driver, in tree order. */
    static List<View> views(View root, String driver) {
        List<View> found = new ArrayList<>();
        if (driver.equals(root.getTag(R.id.section_driver))) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), driver));
            }
        }
        return found;
    }

    static View view(Activity activity, String driver) {
        return views(activity.getWindow().getDecorView(), driver).get(0);
    }

    /** Writes a PNG of w x h pixels of one colour (the bundle's images are files in the app's data dir). */
    static void png(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger down and up at (x, y) in view's coordinates. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launch.settle();
    }
}
