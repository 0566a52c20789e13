/*
 * Runs one Robolectric test that builds a single survey screen from a JS array of sections through
 * Show.screen, then drives each native view and checks both its state and what the JS handlers
 * recorded with rec. Every part shares one JS context, so each clears the global calls array
 * before acting and reads it back as JSON through Show.calls. The order matters: the popup is
 * opened and dismissed first, the camera's pending permission request is answered before polling
 * for its result, and the activities are paused and stopped last, which ends the video's playback.
 * Time moves by idling the main looper, and by real sleeps where other threads do the work.
 */
package uk.co.norbenex.me_at.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import me.mitador.circularslider.CircularSlider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;

/** The popup (SurveyHost.openPopup), emotions figure, camera, video, web view and the sensor placeholders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayMediaTest {
    /**
     * Declares Exception because Show.screen and Thread.sleep throw checked exceptions.
     */
    @Test
    public void popupEmotionsCameraVideoWebAndSensorsWork() throws Exception {
        Activity top = Launch.launch();
        // The JS globals web and heart are assigned inside the array literal so later Show.js
        // scripts can reach those sections' proxies; the emotions figure starts with null moods
        // data.
        top = Show.screen(top, "["
                + "{driver: 'EmotionsFigureSection', moodsData: null, canAddEmotion: true, toggleTags: false,"
                + " didAddEmotion: function () { rec('added', this.proxy.emotionsData()); },"
                + " didDeleteEmotion: function () { rec('deleted', this.proxy.emotionsData()); }},"
                + "makeSection({driver: 'CameraSection', width: 100, height: 100})"
                + " .on('permissionDenied', function () { rec('denied'); }).on('notFound', function () { rec('notFound'); })"
                + " .on('error', function (m) { rec('error', m); }).on('started', function () { rec('started'); }),"
                + "{driver: 'VideoSection', url: 'file:///none.mp4', width: 160, height: 90, autoplay: 'muted'},"
                + "(web = makeSection({driver: 'WebviewSection', url: 'https://example.org/a', width: 300, height: 200})"
                + " .on('loaded', function (url) { rec('loaded', url); })),"
                + "{driver: 'PedometerSection'}, {driver: 'GPSLocationSection'}, (heart = {driver: 'HeartRateSection'})]");
        // The decor view is the search root for section views found by id or by their driver tag.
        View root = top.getWindow().getDecorView();
        Launch.snap(top, "display-media");

        // Popup: opened by SurveyHost.openPopup, background drawn by its script; a tap outside, then dismiss.
        Show.js("SurveyHost.openPopup(group({driver: 'AlertOverlay', overlayColor: 'rgba(0, 0, 0, 0.5)',"
                + " sections: [{driver: 'TextSection', text: 'Popup text', leftMargin: 0, rightMargin: 0}],"
                + " drawBackground: function (ctx) { ctx.fillStyle = '#ffff00'; ctx.fillRect(0, 0, 1000, 1000); },"
                + " didAppear: function () { rec('appear'); }, didDisappear: function () { rec('disappear'); },"
                + " didTapOutside: function () { rec('outside'); this.proxy.dismiss(); }}))");
        // Settling runs the posted work so the popup's dialog exists before it is looked up.
        Launch.settle();
        // The popup lives in its own dialog window, so its views are searched from that window's
        // decor view rather than from root.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View popup = Show.views(dialog.getWindow().getDecorView(), "AlertOverlay").get(0);
        View text = Launch.findText(popup, "Popup text");
        // drawBackground filled a 1000 x 1000 area with #ffff00, so the bitmap behind the text's
        // container is Color.YELLOW at (10, 10).
        assertEquals(Color.YELLOW, ((BitmapDrawable) ((View) text.getParent()).getBackground()).getBitmap().getPixel(10, 10));
        // The rgba alpha of 0.5 times 255 is 127.5, stored as 0x7F over black, which gives
        // 0x7F000000.
        assertEquals(0x7F000000, ((ColorDrawable) popup.getBackground()).getColor());
        // A click on the overlay itself, not on its text, counts as a tap outside, and that
        // handler calls dismiss.
        popup.performClick();
        // A second of looper time lets the dismissal finish, so the dialog is closed and
        // didDisappear has run before the checks.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals("[[\"appear\"],[\"outside\"],[\"disappear\"]]", Show.calls());

        // An unknown driver: the factory's error reaches the calling script.
        Show.js("calls = []; try { SurveyHost.openPopup({driver: 'NoSuchSection'}); } catch (e) { rec(String(e)); }");
        // The recorded calls are also the assertion message, so a failure shows what the catch
        // block recorded instead.
        assertTrue(Show.calls(), Show.calls().contains("Unsupported section type - NoSuchSection"));

        // Emotions figure: the slider (dragged on its ring) moves to an emotion with tags; a tag tapped is added, tapped again deleted.
        Show.js("calls = []");
        CircularSlider slider = root.findViewById(R.id.circular);
        ViewGroup tags = root.findViewById(R.id.tag_flow_layout);
        long now = SystemClock.uptimeMillis();
        // Taps start half the slider's width to the right of its centre and move inward 4 px per
        // try until a tag button appears or the radius reaches 0; a 200 px wide slider allows at
        // most 25 tries.
        for (int r = slider.getWidth() / 2; r > 0 && tags.getChildCount() == 0; r -= 4) {
            float x = slider.getWidth() / 2f + r, y = slider.getHeight() / 2f;
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            // Settling after each tap lets the slider's change reach the tag layout before the
            // loop checks its child count.
            Launch.settle();
        }
        // The test needs at least one tag to have appeared; otherwise getChildAt returns null and
        // the click cannot run.
        Button tag = (Button) tags.getChildAt(0);
        tag.performClick();
        tag.performClick();
        // The expected JSON is built from the button's own text, so it holds whichever emotion the
        // slider landed on: the first click reports a list with that tag, the second an empty
        // list.
        assertEquals("[[\"added\",[\"" + tag.getText() + "\"]],[\"deleted\",[]]]", Show.calls());

        // Camera: permission asked; a denial is reported; once granted, CameraX here finds no camera.
        Show.js("calls = []");
        // The camera section has already asked for the permission with request code 10, which the
        // calls below answer.
        assertEquals(10, shadowOf(top).getLastRequestedPermission().requestCode);
        // The denial is delivered first and records denied.
        top.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The shadow application grants CAMERA before the granted result is delivered, so any
        // permission check made after that result agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        top.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Polls up to 200 times, each with 50 ms of real sleep and 50 ms of looper time, about 10
        // s in all, and stops once anything beyond the denial is recorded.
        for (int i = 0; i < 200 && Show.calls().equals("[[\"denied\"]]"); i++) {
            Thread.sleep(50); // CameraX starts on its own threads
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Exactly the denial and then notFound; a started or error event would change this string.
        assertEquals("[[\"denied\"],[\"notFound\"]]", Show.calls());

        // Web view: from now on pages load (the host's part); refresh reloads the same page without loading it again, loads a new one; currentURL, script.
        Show.js("calls = []");
        WebView web = (WebView) Show.view(top, "WebviewSection");
        // The section loaded its url when it was created, as the shadow records.
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        // Runs the page-load client callbacks for that url before refresh is called.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        Show.js("web.proxy.refresh(); web.proxy.evaluateJavascript('document.title');");
        Launch.settle();
        // The url is unchanged, so refresh reloaded the page once instead of loading a url.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // currentURL is recorded before url changes to b; the second refresh then loads b, which
        // emits loaded with the new url.
        Show.js("rec(web.proxy.currentURL()); web.url = 'https://example.org/b'; web.proxy.refresh();");
        Launch.settle();
        // Only two entries since the reset, so neither the page callbacks nor the first refresh
        // recorded loaded.
        assertEquals("[[\"https://example.org/a\"],[\"loaded\",\"https://example.org/b\"]]",
                Show.calls());

        // Sensors: empty views, as written; the heart rate proxy's start and stop are there to call.
        assertEquals(1, Show.views(root, "PedometerSection").size() * Show.views(root, "GPSLocationSection").size());
        // The script's last expression is its result, so 'ok' shows start and stop ran without a
        // JS exception, which would make Show.js return null.
        assertEquals("ok", Show.js("heart.proxy.start(); heart.proxy.stop(); 'ok'"));

        // Video: muted autoplay inline; the icons switch sound and full screen; the app going to the background pauses it.
        ViewGroup video = (ViewGroup) Show.view(top, "VideoSection");
        // Child 0 is the inline PlayerView; children 1 and 2 are the full-screen and sound icons
        // that the clicks below use.
        PlayerView inline = (PlayerView) video.getChildAt(0);
        Player player = inline.getPlayer();
        // 160 x 90 dp at density 2 gives 320 x 180 px; muted autoplay means volume 0.0 with
        // playWhenReady true.
        assertEquals("320x180 0.0 true", video.getWidth() + "x" + video.getHeight() + " " + player.getVolume() + " " + player.getPlayWhenReady());
        video.getChildAt(2).performClick();
        assertEquals(1f, player.getVolume(), 0f);
        ViewGroup screenRoot = top.findViewById(R.id.relativeLayoutRoot);
        // The full-screen container is the last child of the screen's root layout and starts
        // hidden.
        ViewGroup full = (ViewGroup) screenRoot.getChildAt(screenRoot.getChildCount() - 1);
        assertEquals(View.GONE, full.getVisibility());
        video.getChildAt(1).performClick();
        Launch.settle();
        assertEquals(View.VISIBLE, full.getVisibility());
        // Full screen moves the same Player into the container's PlayerView and stretches the
        // container to the root's width.
        assertEquals(player, ((PlayerView) full.getChildAt(0)).getPlayer());
        assertEquals(screenRoot.getWidth(), full.getWidth());
        // The container's close icon hides it and hands the player back to the inline view.
        full.getChildAt(1).performClick();
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(player, inline.getPlayer());
        // Each activity Launch has shown is paused and then stopped, the order Android uses when
        // the app goes to the background.
        for (Activity shown : Launch.shown) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(shown);
        }
        // A second of looper time lets the pause reach the player.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(player.getPlayWhenReady());
    }
}
