/*
 * Builds two DatePickerSections and one DurationSection from JS and checks the text each shows
 * from its answer or default. It then picks values through the date, time and number-picker
 * widgets and checks the strings and seconds JS receives. It also checks that proxy calls change
 * the display without reporting back to JS. The section views found early are reused after each
 * change.
 */
package uk.co.norbenex.me_at.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;

/** DatePickerSection (compact date and time, and time alone) and DurationSection: render, pick, report, proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InputSectionsTimesTest {
    @Test
    public void datesAndDurationsRenderReportPicksAndFollowTheirProxies() throws Exception {
        // The first section asks for date and time and takes its value from getParsedAnswer. The
        // second gives only a default and is shown as a time alone. The duration default of 5400 s
        // is 1 h 30 min.
        Activity top = Inputs.show("[{driver: 'DatePickerSection', date: true, time: true, color: '#1565c0', topMargin: 16,"
                + "  getParsedAnswer: function () { return '2024-03-05 14:30'; }, didSelectDate: rec('date')},"
                + " {driver: 'DatePickerSection', default: '2024-01-01 07:05', topMargin: 16, didSelectDate: rec('time')},"
                + " {driver: 'DurationSection', default: 5400, topMargin: 16, didSelectDuration: rec('duration')}]");
        Launch.snap(top, "inputs-times");
        View both = Inputs.section(top, "DatePickerSection", 0), timeOnly = Inputs.section(top, "DatePickerSection", 1);
        TextView day = both.findViewById(R.id.textViewDay), time = both.findViewById(R.id.textViewTime);
        // '2024-03-05 14:30' is shown as "Mar 05, 2024" and, on a 12-hour clock, "02:30 PM".
        assertEquals("Mar 05, 2024", day.getText().toString());
        assertEquals("02:30 PM", time.getText().toString());
        assertEquals(Color.parseColor("#1565c0"), day.getCurrentTextColor());
        assertFalse(timeOnly.findViewById(R.id.layoutDayHolder).isShown());
        assertEquals("07:05 AM", ((TextView) timeOnly.findViewById(R.id.textViewTime)).getText().toString());

        Inputs.tap(both.findViewById(R.id.layoutDayHolder));
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 5 is June. JS gets "2024-06-10" with the
        // earlier 14:30 kept.
        dates.updateDate(2024, 5, 10);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Inputs.tap(timeOnly.findViewById(R.id.layoutTimeHolder));
        TimePickerDialog times = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the time changes; the second section keeps its default date, giving "2024-01-01
        // 21:45".
        times.updateTime(21, 45);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("[[\"date\",\"2024-06-10 14:30\"],[\"time\",\"2024-01-01 21:45\"]]", Inputs.calls());
        assertEquals("Jun 10, 2024", day.getText().toString());

        // The text is checked straight after the call, with no looper idling, even though the flag
        // is animated.
        Inputs.js("S[0].proxy.setDateFromStringAnimated('2025-12-31 08:15', true)");
        assertEquals("Dec 31, 2025", day.getText().toString());
        assertEquals("08:15 AM", time.getText().toString());
        // A string that isn't a date leaves the picker as it was.
        Inputs.js("S[0].proxy.setDateFromStringAnimated('soon', true)");
        assertEquals("Dec 31, 2025", day.getText().toString());

        View duration = Inputs.section(top, "DurationSection", 0);
        NumberPicker hours = duration.findViewById(R.id.hourPicker), minutes = duration.findViewById(R.id.minutePicker);
        assertEquals(1, hours.getValue());
        assertEquals(30, minutes.getValue());
        // A tap below the middle of the hour wheel turns it on by one; JS gets the whole duration in seconds.
        long now = SystemClock.uptimeMillis();
        // Five sixths of the height lies below the wheel's middle, where a tap advances the value
        // by one.
        float y = hours.getHeight() * 5 / 6f;
        hours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The down and up events are 10 ms apart at the same point, so the picker sees a tap
        // rather than a drag.
        hours.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
        // Each 100 ms of looper time is followed by a manual computeScroll, letting the picker's
        // scroller run to the end and settle on the new value.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            hours.computeScroll();
        }
        assertEquals(2, hours.getValue());
        // 2 h 30 min is reported as 2 × 3600 + 30 × 60 = 9000 seconds.
        assertEquals("[[\"duration\",9000]]", Inputs.calls());
        // 8100 s is 2 h 15 min. Setting it from JS moves the minutes wheel but reports nothing, so
        // the log stays empty.
        Inputs.js("S[2].proxy.setDurationAnimated(8100)");
        assertEquals(2, hours.getValue());
        assertEquals(15, minutes.getValue());
        assertEquals("[]", Inputs.calls());
    }
}
