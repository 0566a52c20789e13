package uk.co.norbenex.me_at.addons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** What the add-on tests share: JS, a WAV in the app's files, the system's part for the add-on activity, and time. */
final class Addons {
    /** A JS delegate that records each call with its arguments in the global calls. */
    static final String DELEGATE = "var calls = []; function recorder(names) { var d = {}; names.forEach(function (m) {"
            + " d[m] = function () { calls.push([m].concat(Array.prototype.slice.call(arguments))); }; }); return d; }";

    static String js(String script) {
        return JSCoreBridge.getInstance().eval(script).toString();
    }

    /** The calls JS has recorded since the last look, as JSON. */
    static String calls() {
        return js("var c = JSON.stringify(calls); calls = []; c");
    }

    /** Writes a mono 16-bit 8 kHz tone of the given length into the app's files; returns its file: URI. */
    static String wav(String name, int millis) throws Exception {
        int frames = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * frames);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (3000 * Math.sin(i * 0.3)));
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Does the system's part for the activity the app started last: creates and shows it, keeping its controller. */
    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        Launch.shown.add(controller.get());
        Launch.settle();
        return controller;
    }

    /** Destroys a finishing activity, as the system does. */
    static void destroyIfFinishing(ActivityController<?> controller) {
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
            Launch.settle();
        }
    }

    /**
     * Lets time pass in frames until done holds, each frame taking at least its 16 ms on the wall clock, so that the
     * player threads keep pace with the clock as on a device; fails after maxMillis.
     */
    static void until(String what, long maxMillis, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 16) {
            if (t > maxMillis) {
                throw new AssertionError("no " + what + " within " + maxMillis + " ms");
            }
            long frame = System.currentTimeMillis();
            Launch.frames(16);
            Thread.sleep(Math.max(0, frame + 16 - System.currentTimeMillis()));
        }
    }

    private Addons() {
    }
}
