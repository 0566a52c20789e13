package uk.co.norbenex.me_at;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command: does the host's part and no more. It sends the manifest's launcher intent, lets the
 * loopers run, starts each activity the app asks for, prints the app's log lines and toasts, and writes a PNG of each
 * window it shows under target/screens/. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    public static final List<Activity> shown = new ArrayList<>();
    private static int shots;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(Launch::mediaInfo);
        Activity top = launch();
        // -Dtap="Next,..." taps the views with those texts in turn, as a user would.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.isEmpty()) {
                snap(top);
                findText(top.getWindow().getDecorView(), text).performClick();
                top = follow(top);
            }
        }
        // -Dseconds=N (default 2) of the app's time: events kept until the surveys were up are delivered then, and an
        // add-on can run to its end.
        frames(Long.getLong("seconds", 2) * 1000);
        snap(top);
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Windows shown: " + shown);
    }

    /** Creates the manifest's providers, sends the launcher intent and follows the activities the app starts. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers (androidx.startup's among them) when the process starts.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(open(launcher));
    }

    public static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shown.add(activity);
        settle();
        return activity;
    }

    /** Runs the main looper, then starts each activity the app asked for, until none is left. */
    public static Activity follow(Activity top) throws Exception {
        settle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("Outside the app: " + next);
                continue;
            }
            top = open(next);
        }
        return top;
    }

    /**
     * Runs the main looper until nothing is due, the clock moving on to each display frame the app waits for. It stops
     * after 500 tasks: a loop that posts itself again at once, as the audio-synced steps' frame loop does, never ends.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /**
     * Lets time pass as on a device: runs the main looper's due tasks, then moves the clock on by a 16 ms frame. A frame
     * ends after 100 tasks or when a task moves the clock itself. Each frame gives the player threads a moment.
     */
    public static void frames(long millis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long frame = SystemClock.uptimeMillis();
            for (int i = 0; i < 100 && !main.isIdle() && SystemClock.uptimeMillis() == frame; i++) {
                main.runOneTask();
            }
            if (SystemClock.uptimeMillis() == frame) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            }
            Thread.sleep(1);
        }
    }

    /**
     * Robolectric's MediaPlayer plays only sources whose length it is told. Each gets the length a device would find:
     * a WAV file's or raw resource's from its header, anything else 3 s.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int millis = 3000;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            Uri uri = Uri.parse(name);
            InputStream in = "android.resource".equals(uri.getScheme())
                    ? RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                    : new FileInputStream(uri.getScheme() == null ? name : uri.getPath());
            try (in) {
                ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                if (header.limit() == 44 && header.getInt(0) == 0x46464952 && header.getInt(8) == 0x45564157) {
                    // RIFF ... WAVE: data bytes over bytes a second.
                    millis = (int) (header.getInt(40) * 1000L / header.getInt(28));
                }
            }
        } catch (Exception unreadable) {
            // Not a file or raw resource here: the fixed length.
        }
        return new ShadowMediaPlayer.MediaInfo(millis, 0);
    }

    /** Draws the activity's window into target/screens/NN-Name.png. */
    public static Bitmap snap(Activity activity) throws Exception {
        return snap(activity, String.format("%02d", ++shots) + "-" + activity.getClass().getSimpleName());
    }

    public static Bitmap snap(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 720, h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window " + activity.getClass().getSimpleName() + " -> " + out.getPath());
        return bitmap;
    }

    /** Drags a finger clockwise from the top of a round dial, 8 dp inside its edge, by the given degrees. */
    public static void turnDial(View dial, int degrees) {
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = Math.min(cx, cy) - dial.getResources().getDisplayMetrics().density * 8;
        long t = SystemClock.uptimeMillis();
        for (int d = 0; d <= degrees; d += 5) {
            double a = Math.toRadians(90 - d);
            int action = d == 0 ? MotionEvent.ACTION_DOWN : d == degrees ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t + d, action, (float) (cx + r * Math.cos(a)), (float) (cy - r * Math.sin(a)), 0));
        }
    }

    /** The first view under root whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
