/*
 * Runs one Robolectric test that writes image files of known colours, builds a single survey
 * screen of text, image, rule and view sections through Show.screen, and checks each rendered view
 * by its pixels or its layout values. Image sections are read back through Show.views in tree
 * order, so array indices follow the order of the ImageSection entries in the JS literal. JS
 * handlers record through rec, and taps go through Show.tap, which dispatches touch events and
 * settles. The box's tap checks come last and sleep first, because taps share a 300 ms wall-clock
 * throttle.
 */
package uk.co.norbenex.me_at.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.utils.FileUtils;

/** TextSection, ImageSection (every source and its error paths), RuleSection and ViewSection from a JS screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextImageTest {
    /**
     * Declares Exception because Show.png, pdf, Show.screen and Thread.sleep throw checked
     * exceptions.
     */
    @Test
    public void textImageRuleAndViewSectionsRenderAndReport() throws Exception {
        Activity top = Launch.launch();
        // Bundle images live in the app's data dir (bundle/assets), where the test writes them.
        new File(FileUtils.assetsDirectory).mkdirs();
        // dot.png is 20 x 10 px of red, read as local:dot.png; sheet.pdf is one blue page of 100 x
        // 50 points, read as local:sheet.pdf.
        Show.png(new File(FileUtils.assetsDirectory, "dot.png"), 20, 10, Color.RED);
        pdf(new File(FileUtils.assetsDirectory, "sheet.pdf"));
        // green.png is written outside the bundle, in the activity's files dir, and is named by
        // its absolute path after file:.
        File green = new File(top.getFilesDir(), "green.png");
        Show.png(green, 8, 8, Color.GREEN);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 2 x 2 bitmap of four blue pixels, encoded as PNG bytes.
        Bitmap.createBitmap(new int[]{Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // NO_WRAP keeps the encoding on one line, so it fits inside the single-quoted JS strings
        // of the base64: and data: urls.
        String b64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);

        // img and box become JS globals for later scripts; the eight ImageSection entries are
        // local, PDF, file, base64, a missing file, bad bytes, a data URL and no url, indices 0 to
        // 7 below.
        top = Show.screen(top, "["
                + "{driver: 'TextSection', text: 'Go *bold* ((heart)) [here](https://example.org/a)', interactable: true,"
                + " hasHighlights: false, leftMargin: 0, rightMargin: 0, linkTapped: function (url) { rec('linkTapped', url); }},"
                + "(img = {driver: 'ImageSection', url: 'local:dot.png', didTapImage: function () { rec('didTapImage'); },"
                + " configure: function () { this.proxy.attachTapHandler(); }}),"
                + "{driver: 'ImageSection', url: 'local:sheet.pdf'},"
                + "{driver: 'ImageSection', url: 'file:" + green.getPath() + "'},"
                + "{driver: 'ImageSection', url: 'base64:" + b64 + "'},"
                + "{driver: 'ImageSection', url: 'local:nothing.png'},"
                + "{driver: 'ImageSection', url: 'base64:aGVsbG8='},"
                + "{driver: 'ImageSection', url: 'data:image/png;base64," + b64 + "'}, {driver: 'ImageSection'},"
                + "{driver: 'RuleSection', color: '#00ff00', leftMargin: 10, rightMargin: 10},"
                + "(box = {driver: 'ViewSection', width: 100, height: 30, topMargin: 8, bottomMargin: 4, anchorX: 0, anchorY: 1,"
                + " translateX: 10, scaleX: 2, rotation: Math.PI / 2, alpha: 0.5, backgroundBlur: 'dark',"
                + " configure: function () { this.proxy.attachTapHandler(); this.on('tapped', function () { rec('tapped'); }); }})]");
        View root = top.getWindow().getDecorView();
        Launch.snap(top, "display-text-image");

        // Markup: *bold* loses its stars, ((heart)) becomes the FontAwesome glyph, the link keeps its text.
        TextView textView = (TextView) Show.view(top, "TextSection");
        String shown = textView.getText().toString();
        assertEquals("Go bold \uF004 here", shown);
        // A tap on the link, as LinkMovementMethod sees it, reaches linkTapped.
        Layout layout = textView.getLayout();
        // One character past the start of "here" lies inside the link span, not on its edge.
        int at = shown.indexOf("here") + 1;
        float x = textView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        // y is the middle of the first line, which assumes the text fits on one line; padding is
        // added because Layout positions exclude it.
        float y = textView.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        Show.tap(textView, x, y);
        assertTrue(Show.calls(), Show.calls().contains("[\"linkTapped\",\"https://example.org/a\"]"));

        ImageView[] images = Show.views(root, "ImageSection").toArray(new ImageView[0]);
        // (10, 5) is the centre of the 20 x 10 red image.
        assertEquals(Color.RED, bitmap(images[0]).getPixel(10, 5));
        // (50, 25) is the middle of the 100 x 50 PDF page.
        assertEquals(Color.BLUE, bitmap(images[1]).getPixel(50, 25));
        assertEquals(Color.GREEN, bitmap(images[2]).getPixel(4, 4));
        assertEquals(Color.BLUE, bitmap(images[3]).getPixel(1, 1));
        // A missing bundle image shows the not-available art; bytes that are no image leave the view empty.
        assertTrue(bitmap(images[4]).sameAs(BitmapManager.INSTANCE.getNotAvailableBitmap(top)));
        assertNull(images[5].getDrawable());
        // A data URL shows its image; a section without a url shows none.
        assertEquals(Color.BLUE, bitmap(images[6]).getPixel(1, 1));
        assertNull(images[7].getDrawable());

        // The tap reaches didTapImage only because configure called attachTapHandler.
        Show.tap(images[0], 5, 5);
        assertTrue(Show.calls(), Show.calls().contains("[\"didTapImage\"]"));
        // updateImage reloads from the changed url into the same view, index 0, which then shows
        // the 8 x 8 green file.
        Show.js("img.url = 'file:" + green.getPath() + "'; img.proxy.updateImage();");
        assertEquals(Color.GREEN, bitmap(images[0]).getPixel(4, 4));

        View rule = Show.view(top, "RuleSection");
        // 2 px is 1 dp at density 2.
        assertEquals(2, rule.getHeight());
        // #00ff00 parses to Color.GREEN.
        assertEquals(Color.GREEN, ((ColorDrawable) rule.getBackground()).getColor());

        // The section base: size, margins, anchor, transforms and alpha from JS (dp at density 2), the blur colour.
        View box = Show.view(top, "ViewSection");
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
        // 100 x 30 dp doubles to 200 x 60 px, and margins of 8 and 4 dp to 16 and 8 px.
        assertEquals("200x60 16/8", box.getWidth() + "x" + box.getHeight() + " " + margins.topMargin + "/" + margins.bottomMargin);
        // anchorX 0 and anchorY 1 put the pivot at the left edge and the bottom, (0, 60);
        // translateX of 10 dp is 20 px; scale and alpha are applied unchanged.
        assertEquals("0.0,60.0 20.0 2.0 0.5", box.getPivotX() + "," + box.getPivotY() + " " + box.getTranslationX()
                + " " + box.getScaleX() + " " + box.getAlpha());
        // JS gives rotation in radians: PI / 2 becomes 90 degrees.
        assertEquals(90f, box.getRotation(), 0.01f);
        assertEquals(0xB3212121, ((GradientDrawable) box.getBackground()).getColor().getDefaultColor());
        // refresh re-applies the section's fields, so the new translateX of 0 takes effect.
        Show.js("box.translateX = 0; box.proxy.refresh();");
        assertEquals(0f, box.getTranslationX(), 0f);
        // Tap handler: a tap emits "tapped"; once disabled (animated to 30 %) and then fully transparent, taps are ignored.
        // (Taps are throttled to one per 300 ms of the wall clock, across sections.)
        Thread.sleep(310);
        // This first tap on the box emits tapped.
        Show.tap(box, 5, 5);
        Show.js("box.proxy.setEnabledAnimated(false, true);");
        // 400 ms covers the fade to 0.3, which the second argument asks to animate.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("false 0.3", box.isEnabled() + " " + box.getAlpha());
        // With false, alpha 0 is applied at once, without animation.
        Show.js("box.proxy.setAlphaAnimated(0, false);");
        // Waiting out the throttle again means an ignored tap is due to the section's state, not
        // the throttle.
        Thread.sleep(310);
        Show.tap(box, 5, 5);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // ["tapped"] entry, even one at the end of the JSON; exactly one means the second tap was
        // ignored.
        assertEquals(Show.calls(), 1, Show.calls().split("\\[\"tapped\"\\]", -1).length - 1);
    }

    /** A one-page PDF, 100 x 50 points, filled blue. */
    private static void pdf(File file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 50));
            document.addPage(page);
            // The content stream is closed before document.save, so the fill is written to the
            // page first.
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // Non-stroking colour (0, 0, 1) in RGB is pure blue, the colour fill uses.
                content.setNonStrokingColor(0f, 0f, 1f);
                // The rectangle covers the whole 100 x 50 page from its origin.
                content.addRect(0, 0, 100, 50);
                content.fill();
            }
            document.save(file);
        }
    }

    /**
     * Expects a BitmapDrawable; views left empty are checked with getDrawable directly, since the
     * cast needs a drawable.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
