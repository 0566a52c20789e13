package uk.co.norbenex.me_at.sections;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** Shared by the input-section tests: one survey screen of JS sections, the JS calls they got, views, taps. */
final class Inputs {
    private Inputs() {}

    /**
     * Starts the app, then launches a survey whose one screen has these sections (a JS array literal, kept in the
     * global S); rec(name) makes a JS method that records its calls.
     */
    static Activity show(String sections) throws Exception {
        Activity top = Launch.launch();
        js("var calls = []; function rec(name) { return function () {"
                + " calls.push([name].concat(Array.prototype.slice.call(arguments))); }; }");
        js("var S = " + sections + "; SurveyHost.launchSurvey(makeSurvey({name: 't', screenAfterScreen: function (s) {"
                + " return s ? null : makeScreen({name: 's1', sections: S}); }}))");
        top = Launch.follow(top);
        calls();
        return top;
    }

    static String js(String script) {
        return String.valueOf(JSCoreBridge.getInstance().eval(script));
    }

    /** The JS calls recorded since the last look, as JSON; clears them. */
    static String calls() {
        Launch.settle();
        return js("JSON.stringify(calls.splice(0, calls.length))");
    }

    /** The n-th section root view of that driver on the screen. */
    static View section(Activity activity, String driver, int n) {
        return find(activity.getWindow().getDecorView(), driver, new int[] {n});
    }

    private static View find(View view, String driver, int[] n) {
        if (driver.equals(view.getTag(R.id.section_driver)) && n[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), driver, n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The option row (tagged with its index) that shows this text. */
    static View row(Activity activity, String text) {
        View view = Launch.findText(activity.getWindow().getDecorView(), text);
        while (!(view.getTag() instanceof Integer)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger down and up on the middle of the view, as a user's tap (a disabled view ignores it). */
    static void tap(View view) {
        tap(view, 0.5f);
    }

    /** A tap at that fraction of the view's width. */
    static void tap(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Launch.settle();
    }
}
