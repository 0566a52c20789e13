package uk.co.norbenex.me_at.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.FontUtils;

/**
 * The remaining SurveyHost calls from JS: margins, text measures, bundle images, appearance, animations, app state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostCallsTest {
    @Test
    public void surveyHostCallsAnswerFromTheApp() throws Exception {
        Activity top = Launch.launch();
        assertEquals("false", Js.eval("SurveyHost.isInBackground()"));
        assertEquals("{}", Js.eval("JSON.stringify(SurveyHost.appConfig())"));
        assertNotNull(Js.eval("SurveyHost.applicationInfoForKey('version')"));
        // The status bar (24 dp) is the top margin; there is no cutout or navigation bar.
        assertEquals("{\"left\":0,\"top\":24,\"right\":0,\"bottom\":0}", Js.eval("JSON.stringify(SurveyHost.safeMargins())"));

        // Text measures in dp: letter spacing (in 16ths of an em) widens the text; the height is the font size.
        Js.eval("var plain = SurveyHost.measureTextWithFont('Hello', '16px Helvetica'),"
                + " spaced = SurveyHost.measureTextWithFont('Hello', '16px Helvetica', {letterSpacing: 2});");
        assertEquals("16 16 true", Js.eval("plain.height + ' ' + spaced.height + ' ' + (spaced.width > plain.width && plain.width > 20)"));

        // Bundle images: a @2x file of 120x80 px is 60x40; a missing one is the "image not available" picture.
        File picture = new File(FileUtils.assetsDirectory, "img/pic@2x.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("{\"width\":60,\"height\":40,\"relativePath\":\"img/pic.png\"} true",
                Js.eval("JSON.stringify(SurveyHost.loadImage('img/pic.png')) + ' ' + SurveyHost.imageExists('img/pic.png')"));
        Bitmap notAvailable = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.image_not_available);
        assertEquals(String.format("{\"width\":%d,\"height\":%d,\"relativePath\":\"img/none.png\"} false", notAvailable.getWidth(), notAvailable.getHeight()),
                Js.eval("JSON.stringify(SurveyHost.loadImage('img/none.png')) + ' ' + SurveyHost.imageExists('img/none.png')"));
        assertEquals(Uri.fromFile(picture).toString(), Js.eval("SurveyHost.urlForBundleFile('img/pic@2x.png')"));

        // The appearance set from JS is what the next screen's text uses.
        Js.eval("SurveyHost.setAppearance({accentColor: '#ff8800', textColor: '#123456', regularFont: 'FontAwesome'});"
                + "SurveyHost.launchSurvey(makeSurvey({name: 'look', screenAfterScreen: function (s) { return s ? null : makeScreen({name: 'l1',"
                + " sections: [{driver: 'TextSection', text: 'Fade me', leftMargin: 0, rightMargin: 0, init: function () { sec = this; }}]}); }}))");
        top = Launch.follow(top);
        TextView text = Launch.findText(top.getWindow().getDecorView(), "Fade me");
        assertEquals(0xff123456, text.getCurrentTextColor());
        assertEquals(FontUtils.getFont("FontAwesome"), text.getTypeface());

        // animate: the section's change is animated over the duration, then onFinish runs (frames every 16 ms).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Js.eval("var ended = []; var fade = SurveyHost.animate(function () { sec.alpha = 0.25; sec.proxy.refresh(); },"
                + " {duration: 0.5, onFinish: function () { ended.push('fade'); }})");
        assertEquals(1f, text.getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(text.getAlpha() > 0.25f && text.getAlpha() < 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.25f, text.getAlpha(), 0);
        assertEquals("[\"fade\"] true", Js.eval("JSON.stringify(ended) + ' ' + fade.removedFromCacheListInJava"));

        // stopAnimation ends a running animation where it is; an object that isn't an animation is ignored.
        Js.eval("var grow = SurveyHost.animate(function () { sec.scaleX = 2; sec.proxy.refresh(); },"
                + " {duration: 10, onFinish: function () { ended.push('grow'); }})");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("undefined", Js.eval("SurveyHost.stopAnimation({scaleX: 2})"));
        assertEquals("[\"fade\"]", Js.eval("JSON.stringify(ended)"));
        Js.eval("SurveyHost.stopAnimation(grow)");
        float stoppedAt = text.getScaleX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(stoppedAt > 1 && stoppedAt < 2 && text.getScaleX() == stoppedAt);
        assertEquals("[\"fade\",\"grow\"]", Js.eval("JSON.stringify(ended)"));
    }
}
