/*
 * Launches the app, evaluates JS that builds a three-screen survey and starts it, then checks the
 * native screens built from it. The checks run in order and share state. The JS global `s`, set at
 * the system-button step, is reused by the later proxy calls. Js.calls() is read after each action
 * and starts empty again, so each assertion sees only that action's callbacks. The 'bg' image is
 * written before the first advance because s2's title image and s3's background load it. The
 * helpers read the last fragment transaction's enter animation and sample a background bitmap's
 * centre pixel.
 */
package uk.co.norbenex.me_at.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.utils.FileUtils;

/** The Screen driver renders its JS screen (sections, overlays, bars, backgrounds) and runs its callbacks and proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenTest {
    @Test
    public void screenRendersFromJsAndRunsItsCallbacksAndProxy() throws Exception {
        Activity top = Launch.launch();
        // The third argument maps each screen to the one advance() goes to next: s1 to s2, then s2
        // to s3. The survey-level navigationBarColor set after the factories is the colour
        // expected later on s2, which sets none of its own.
        Js.eval(Js.LIB + "var t = survey('t', 's1', {s1: 's2', s2: 's3'}, {"
                + "s1: function () { return makeScreen({name: 's1', title: 'Shapes', titleColor: '#0000ff',"
                + "  navigationBarColor: '#ff0000', backgroundColor: '#00ff00', scroll: 'never',"
                + "  systemButtonCaption: 'Done', systemButtonAction: function () { calls.push('done'); },"
                + "  systemButtons: [{caption: 'More', action: function () { calls.push('more ' + this.name); }}],"
                + "  didScroll: function (x, y) { calls.push('scroll ' + x + ' ' + y); },"
                + "  sections: [text('Hello'), {driver: 'ViewSection', height: 2000}],"
                + "  overlays: [{section: text('Floating'), vertical: 'bottom'}]"
                + " }).on('tapped', function () { calls.push('tapped'); }); },"
                + "s2: function () { return makeScreen({name: 's2', titleImage: 'bg', transition: 'slide', preventGoingBack: true,"
                + "  drawBackground: function (ctx) { calls.push('draw'); ctx.fillStyle = '#0000ff'; ctx.fillRect(0, 0, 400, 800); },"
                + "  sections: [text('Two')]}); },"
                + "s3: function () { return makeScreen({name: 's3', backgroundImage: 'bg', sections: [text('Three')]}); }});"
                + "t.navigationBarColor = '#123456'; SurveyHost.launchSurvey(t);");
        // The activity returned here is the survey's, which the SurveyActivity and
        // AppCompatActivity casts below rely on.
        top = Launch.follow(top);
        Launch.snap(top, "screen-s1");
        View decor = top.getWindow().getDecorView();

        // Title, its colour, bar colours, background colour, sections and the overlay.
        CharSequence title = ((AppCompatActivity) top).getSupportActionBar().getTitle();
        assertEquals("Shapes", title.toString());
        // titleColor '#0000ff' reaches the action bar as a ForegroundColorSpan over the title's
        // first character, equal to Color.BLUE.
        assertEquals(Color.BLUE, ((Spanned) title).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // The screen's navigationBarColor '#ff0000' is checked as the window's status bar colour.
        assertEquals(Color.RED, top.getWindow().getStatusBarColor());
        assertEquals(Color.GREEN, ((ColorDrawable) top.findViewById(R.id.screenContainerLL).getBackground()).getColor());
        assertNotNull(Launch.findText(top.findViewById(R.id.screenLL), "Hello"));
        ViewGroup root = top.findViewById(R.id.relativeLayoutRoot);
        View overlay = Launch.findText(root, "Floating");
        // Climbs from the text view to the overlay's direct child of the root, because only that
        // view carries the RelativeLayout rule that vertical: 'bottom' sets.
        while (overlay.getParent() != root) {
            overlay = (View) overlay.getParent();
        }
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) overlay.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // System buttons: the caption, its action, the extra buttons' actions, and an update from JS.
        SurveyActivity survey = (SurveyActivity) top;
        assertEquals("Done", survey.mTopScreen.mSystemButton.getTitle().toString());
        // Clicking these two menu ids in this order gives the log "done|more s1". The extra
        // button's `this` is the screen, so its name s1 appears.
        assertTrue(shadowOf(top).clickMenuItem(10002));
        assertTrue(shadowOf(top).clickMenuItem(10003));
        assertEquals("done|more s1", Js.calls());
        // Changing the caption alone does not touch the menu; updateSystemButtonsAnimated makes
        // the native button reread it.
        Js.eval("var s = SurveyHost.visibleScreen(); s.systemButtonCaption = 'Save'; s.proxy.updateSystemButtonsAnimated(true);");
        assertEquals("Save", survey.mTopScreen.mSystemButton.getTitle().toString());

        // Taps, scrolling both ways, and where a section is.
        top.findViewById(R.id.screenLL).performClick();
        assertEquals("tapped", Js.calls());
        ScrollView scroll = top.findViewById(R.id.screenScroll);
        // scroll: 'never' maps to OVER_SCROLL_NEVER.
        assertEquals(View.OVER_SCROLL_NEVER, scroll.getOverScrollMode());
        // At xhdpi, 1 dp is 2 px, so JS sees dp. Scrolling 300 px reports 150, and setting 40
        // below scrolls to 80 px.
        scroll.scrollTo(0, 300);
        assertEquals("scroll 0 150", Js.calls());
        assertEquals("150", Js.eval("s.proxy.scrollOffsetY() + ''"));
        Js.eval("s.proxy.setScrollOffsetYAnimated(40, false)");
        assertEquals(80, scroll.getScrollY());
        assertEquals("scroll 0 40", Js.calls());
        // Scrolls back to the top and drains the resulting scroll callback, so later call logs
        // start empty.
        scroll.scrollTo(0, 0);
        Js.calls();
        View hello = Launch.findText(top.findViewById(R.id.screenLL), "Hello");
        int[] at = new int[2], rootAt = new int[2];
        hello.getLocationInWindow(at);
        survey.mTopScreen.getView().getLocationInWindow(rootAt);
        assertTrue(hello.getHeight() > 0);
        // sectionBounds is measured from the screen fragment's root view, in dp. The expected
        // value is the pixel offset halved and rounded for both top and bottom.
        assertEquals(Math.round((at[1] - rootAt[1]) / 2f) + " " + Math.round((at[1] - rootAt[1] + hello.getHeight()) / 2f),
                Js.eval("var b = s.proxy.sectionBounds(s.sections[0]); Math.round(b.top) + ' ' + Math.round(b.bottom)"));
        // An object that is not one of the screen's sections gives null.
        assertEquals("true", Js.eval("s.proxy.sectionBounds({}) == null"));

        // The next screen: slide transition, title image, background drawn by JS, the survey's bar colour.
        writeImage(new File(FileUtils.assetsReference, "bg.png"), Color.MAGENTA);
        Js.eval("s.proxy.advance()");
        Launch.settle();
        Launch.snap(top, "screen-s2");
        assertEquals("s2", Js.eval("SurveyHost.visibleScreen().name"));
        // transition: 'slide' gives slide_in_right as the enter animation.
        assertEquals(R.anim.slide_in_right, enterAnim(top));
        ActionBar bar = ((AppCompatActivity) top).getSupportActionBar();
        // titleImage is shown as the action bar logo.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        // s2 sets no bar colour, so the survey's '#123456' is used, read back as the opaque ARGB
        // value.
        assertEquals(0xff123456, top.getWindow().getStatusBarColor());
        // Only the start of the log is checked, so further entries after 'draw' are allowed.
        assertTrue(Js.calls().startsWith("draw"));
        // drawBackground's blue fill ends up as the container's bitmap background.
        assertEquals(Color.BLUE, centrePixel(survey.mTopScreen.getView().findViewById(R.id.screenContainerLL)));

        // preventGoingBack keeps the screen on Back; the survey hears no rewind.
        top.onBackPressed();
        Launch.settle();
        assertEquals("s2", Js.eval("SurveyHost.visibleScreen().name"));
        assertEquals("", Js.calls());

        // A background image, and the default fade transition.
        Js.eval("SurveyHost.visibleScreen().proxy.advance()");
        Launch.settle();
        Launch.snap(top, "screen-s3");
        assertEquals(R.anim.fade_in, enterAnim(top));
        assertEquals(Color.MAGENTA, centrePixel(survey.mTopScreen.getView().findViewById(R.id.screenContainerLL)));
    }

    /** The enter animation of the survey's last screen transaction. */
    private static int enterAnim(Activity activity) throws Exception {
        // FragmentManager.BackStackEntry has no getter for the enter animation, so the private
        // mEnterAnim field is read by reflection on the newest entry. The back stack must hold at
        // least one entry, or the index -1 throws.
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Field anim = FragmentTransaction.class.getDeclaredField("mEnterAnim");
        anim.setAccessible(true);
        return anim.getInt(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1));
    }

    private static int centrePixel(View view) {
        // The background must be a BitmapDrawable; a colour background would fail the cast. For
        // the 8x8 image, the centre pixel is (4, 4).
        Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void writeImage(File file, int color) throws Exception {
        // Creates the parent directories so the stream can open in a fresh directory. PNG is
        // lossless, so the quality of 100 has no effect and the pixel colour survives.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
