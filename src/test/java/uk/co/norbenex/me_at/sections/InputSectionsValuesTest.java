package uk.co.norbenex.me_at.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import uk.co.norbenex.me_at.Launch;

/** SliderSection, SegmentsSection, SwitchSection and PickerSection on one screen: render, input, report, proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InputSectionsValuesTest {
    @Test
    public void valueInputsRenderReportAndFollowTheirProxies() throws Exception {
        Activity top = Inputs.show("[{driver: 'SliderSection', name: 'pain', snapToTicks: true, ticks: 5, default: 0.5,"
                + "  anchors: ['None', 'Worst'], color: '#ff8800', leftMargin: 20, rightMargin: 20, didSlideToValue: rec('slide')},"
                + " {driver: 'SegmentsSection', name: 'often', displayOptions: ['Never', 'Sometimes', 'Often'],"
                + "  reportOptions: ['n', 's', 'o'], anchors: [], getAnswer: function () { return 's'; }, color: '#34a8f7',"
                + "  textColor: '#ffffff', topMargin: 16, leftMargin: 16, rightMargin: 16, didSelectOptionWithIndex: rec('segment')},"
                + " {driver: 'SwitchSection', default: true, color: '#e91e63', topMargin: 16, didChange: rec('switch')},"
                + " {driver: 'PickerSection', displayOptions: ['One', 'Two', 'Three'], reportOptions: ['1', '2', '3'],"
                + "  default: '2', height: 48, topMargin: 16, didSelectOptionWithIndex: rec('pick')},"
                + " {driver: 'SliderSection', snapToTicks: true, didSlideToValue: rec('free')}]");
        View root = top.getWindow().getDecorView();
        Launch.snap(top, "inputs-values");

        // Slider: the default on first render, a tap at the end reports 1, updateValue moves it and reports back.
        SeekBar slider = (SeekBar) ((ViewGroup) Inputs.section(top, "SliderSection", 0)).getChildAt(0);
        assertEquals(4, slider.getMax());
        assertEquals(2, slider.getProgress());
        assertTrue(Launch.findText(root, "Worst").isShown());
        Inputs.tap(slider, 0.99f);
        assertEquals("[[\"slide\",1],[\"slide\",1]]", Inputs.calls());
        Inputs.js("S[0].proxy.updateValue(0.25)");
        assertEquals(1, slider.getProgress());
        assertEquals("[[\"slide\",0.25]]", Inputs.calls());
        // A value out of range stops the slider at its end, and JS is told the end value.
        Inputs.js("S[0].proxy.updateValue(3)");
        assertEquals(4, slider.getProgress());
        assertEquals("[[\"slide\",1]]", Inputs.calls());
        // Snapping with no ticks count: the full range, so a value comes back as it was set.
        Inputs.js("S[4].proxy.updateValue(0.5)");
        assertEquals("[[\"free\",0.5]]", Inputs.calls());

        // Segments: the answer is highlighted; a tap reports its index and moves the highlight.
        RadioButton sometimes = (RadioButton) Launch.findText(root, "Sometimes");
        RadioButton often = (RadioButton) Launch.findText(root, "Often");
        assertEquals(Color.WHITE, sometimes.getCurrentTextColor());
        assertEquals(Color.parseColor("#34a8f7"), often.getCurrentTextColor());
        Inputs.tap(often);
        assertEquals("[[\"segment\",2]]", Inputs.calls());
        assertEquals(Color.WHITE, often.getCurrentTextColor());
        assertEquals(Color.parseColor("#34a8f7"), sometimes.getCurrentTextColor());

        // Switch: on by default; a tap reports off; setValue from JS is not reported back; disabled, it ignores taps.
        SwitchCompat toggle = (SwitchCompat) Inputs.section(top, "SwitchSection", 0);
        assertTrue(toggle.isChecked());
        Inputs.tap(toggle);
        assertEquals("[[\"switch\",false]]", Inputs.calls());
        Inputs.js("S[2].proxy.setValue(true)");
        assertTrue(toggle.isChecked());
        assertEquals("[]", Inputs.calls());
        Inputs.js("S[2].proxy.setEnabledAnimated(false, false)");
        Inputs.tap(toggle);
        assertTrue(toggle.isChecked());
        assertEquals("[]", Inputs.calls());

        // Picker: the default is shown; a pick in its drop-down reports the index; setSelectedIndexAnimated moves it.
        Spinner picker = (Spinner) Inputs.section(top, "PickerSection", 0);
        assertEquals("Two", ((TextView) picker.getSelectedView()).getText().toString());
        picker.performClick();
        Launch.settle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(top.getWindowManager())).getViews();
        TextView three = Launch.findText(windows.get(windows.size() - 1), "Three");
        AdapterView<?> list = (AdapterView<?>) three.getParent();
        list.performItemClick(three, 2, list.getItemIdAtPosition(2));
        Launch.settle();
        // (The spinner may tell its listener of one pick more than once.)
        assertTrue(Inputs.calls().matches("\\[(\\[\"pick\",2\\],?)+\\]"));
        assertEquals("Three", ((TextView) picker.getSelectedView()).getText().toString());
        Inputs.js("S[3].proxy.setSelectedIndexAnimated(0, true)");
        Launch.settle();
        assertEquals("One", ((TextView) picker.getSelectedView()).getText().toString());
    }
}
