package uk.co.norbenex.me_at.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;

/**
 * The option-row drivers on one screen: SelectOneSection, CheckManySection, CheckManySpecifyOtherSection,
 * CheckManyWithSubsectionsSection and ExpandingSubsectionsSection. A tap reports its row to JS, and JS ticks rows
 * through the proxy, as the bundle does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InputSectionsRowsTest {
    // JS for a check-many section: optionIsCheckedWithIndex from `checked`, a tap toggles and ticks through the proxy.
    private static final String CHECKS = " optionIsCheckedWithIndex: function (i) { return this.checked[i]; },"
            + " didSelectOptionWithIndex: function (i) { calls.push([this.name, i]); this.checked[i] = !this.checked[i];"
            + " this.proxy.setCheckedForIndex(this.checked[i], i); }";

    private static String sub(String text) {
        return "makeSection({driver: 'ButtonSection', text: '" + text + "', width: 200, height: 40, initiallyEnabled: true})";
    }

    @Test
    public void optionRowsRenderReportTapsAndFollowTheirProxies() throws Exception {
        Activity top = Inputs.show("[{driver: 'SelectOneSection', name: 'mood', displayOptions: ['Good', 'Okay', 'Bad'],"
                + "  reportOptions: ['g', 'o', 'b'], textColors: ['#c62828'], rowColors: ['#fff8e1'],"
                + "  didSelectOptionWithIndex: rec('select'), extraActionPressed: rec('extra'),"
                + "  drawAccessoryIconForOption: function (i, ctx) { ctx.fillRect(0, 0, 10, 10); },"
                + "  extraActionTextForIndex: function (i) { return i == 1 ? 'Edit' : null; }},"
                + " {driver: 'CheckManySection', name: 'drink', displayOptions: ['Tea', 'Coffee', 'Water'],"
                + "  reportOptions: ['t', 'c', 'w'], checked: [false, true, false], tickColor: '#2e7d32'," + CHECKS + "},"
                + " {driver: 'CheckManySpecifyOtherSection', name: 'sport', displayOptions: ['Walk', 'Other'],"
                + "  reportOptions: ['w', 'other'], placeholder: 'Say which', checked: [false, false], otherTextDidChange: rec('other'),"
                + "  getAnswer: function (k) { return k && k.key == '_othertext' ? 'Swim' : undefined; }," + CHECKS + "},"
                + " {driver: 'CheckManyWithSubsectionsSection', name: 'family', displayOptions: ['Pets', 'Kids'],"
                + "  reportOptions: ['p', 'k'], checked: [false, true],"
                + "  subsectionForIndex: function (i) { return i ? " + sub("Kid names") + " : " + sub("Pet names") + "; },"
                + CHECKS + "},"
                + " {driver: 'ExpandingSubsectionsSection', name: 'more', displayOptions: ['Sleep'], reportOptions: ['s'],"
                + "  checked: [false], subsectionForIndex: function (i) { return " + sub("Sleep notes") + "; }," + CHECKS + "},"
                + " {driver: 'CheckManySpecifyOtherSection', name: 'hobby', displayOptions: ['Read', 'Else'],"
                + "  reportOptions: ['r', 'other'], checked: [false, true]," + CHECKS + "},"
                + " {driver: 'SelectOneSection', name: 'bare', displayOptions: ['Lone']}]");
        View root = top.getWindow().getDecorView();
        Launch.snap(top, "inputs-rows");
        // A section whose reportOptions can't be read builds no rows, and the screen still shows.
        assertNull(Launch.findText(root, "Lone"));

        // SelectOne: texts and colours, the extra action of row 1; taps report their index; updateText shows new texts.
        TextView good = Launch.findText(root, "Good");
        assertEquals(Color.parseColor("#c62828"), good.getCurrentTextColor());
        assertEquals(Color.parseColor("#fff8e1"), ((ColorDrawable) Inputs.row(top, "Good").getBackground()).getColor());
        Inputs.tap(Inputs.row(top, "Bad"));
        Launch.findText(root, "EDIT").performClick();
        assertEquals("[[\"select\",2],[\"extra\",1]]", Inputs.calls());
        Inputs.js("S[0].displayOptions = ['Great', 'Okay', 'Bad']; S[0].proxy.updateText()");
        assertTrue(Launch.findText(root, "Great").isShown());
        // A row text holding a link shows the link's words.
        Inputs.js("S[0].displayOptions = ['Great', '[Fine](https://example.org)', 'Bad']; S[0].proxy.updateText()");
        assertTrue(Launch.findText(root, "Fine").isShown());
        // Disabled, its rows ignore taps.
        Inputs.js("S[0].proxy.setEnabledAnimated(false, false)");
        Inputs.tap(Inputs.row(top, "Great"));
        assertEquals("[]", Inputs.calls());

        // CheckMany: JS's checked row is ticked; a tap reports the row and JS ticks it, in the tick colour.
        assertTrue(tick(top, "Coffee").isShown());
        assertFalse(tick(top, "Tea").isShown());
        Inputs.tap(Inputs.row(top, "Tea"));
        Inputs.tap(Inputs.row(top, "Coffee"));
        assertEquals("[[\"drink\",0],[\"drink\",1]]", Inputs.calls());
        assertTrue(tick(top, "Tea").isShown());
        assertFalse(tick(top, "Coffee").isShown());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#2e7d32"), PorterDuff.Mode.SRC_ATOP), tick(top, "Tea").getColorFilter());
        // A row index past the options changes nothing.
        Inputs.js("S[1].proxy.setCheckedForIndex(true, 7)");
        assertTrue(tick(top, "Tea").isShown());
        assertFalse(tick(top, "Water").isShown());

        // SpecifyOther: the saved other text is shown; typing reports it; unticking "Other" hides the box.
        EditText other = (EditText) Launch.findText(root, "Swim");
        assertEquals("Say which", other.getHint().toString());
        assertTrue(other.isShown());
        other.setText("Swim far");
        Inputs.tap(Inputs.row(top, "Other"));
        Inputs.tap(Inputs.row(top, "Other"));
        assertEquals("[[\"other\",\"Swim far\"],[\"sport\",1],[\"sport\",1]]", Inputs.calls());
        assertFalse(other.isShown());
        // "Other" ticked from the start with no saved text: its box is shown.
        assertTrue(((ViewGroup) Inputs.section(top, "CheckManySpecifyOtherSection", 1)).getChildAt(2).isShown());

        // WithSubsections: a checked row shows its subsection; ticking another shows that one.
        assertTrue(Launch.findText(root, "Kid names").isShown());
        assertFalse(Launch.findText(root, "Pet names").isShown());
        Inputs.tap(Inputs.row(top, "Pets"));
        assertEquals("[[\"family\",0]]", Inputs.calls());
        assertTrue(Launch.findText(root, "Pet names").isShown());

        // Expanding: an expand arrow until its row is ticked, then a collapse arrow and the subsection shown.
        assertEquals(R.drawable.expandarrow, shadowOf(tick(top, "Sleep").getDrawable()).getCreatedFromResId());
        assertFalse(Launch.findText(root, "Sleep notes").isShown());
        Inputs.tap(Inputs.row(top, "Sleep"));
        assertEquals("[[\"more\",0]]", Inputs.calls());
        assertEquals(R.drawable.collapsearrow, shadowOf(tick(top, "Sleep").getDrawable()).getCreatedFromResId());
        assertTrue(Launch.findText(root, "Sleep notes").isShown());
    }

    private static ImageView tick(Activity top, String text) {
        return Inputs.row(top, text).findViewById(R.id.tickImage);
    }
}
