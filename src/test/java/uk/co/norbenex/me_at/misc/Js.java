package uk.co.norbenex.me_at.misc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** Runs script in the app's JS context, and waits for answers that come from other threads. */
final class Js {
    private Js() {
    }

    /** The script's result as JS ToString, or null when it threw. */
    static String eval(String script) {
        JSValue value = JSCoreBridge.getInstance().eval(script);
        return value == null ? null : value.toString();
    }

    /** Runs the main looper until the JS condition holds, for at most ms milliseconds. */
    static void await(String condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!"true".equals(eval("!!(" + condition + ")"))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + condition);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
