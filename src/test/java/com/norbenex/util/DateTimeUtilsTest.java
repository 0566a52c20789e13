/*
 * Checks that millisecond durations are shown as minutes and seconds rounded to the nearest
 * second.
 */
package com.norbenex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The breath guide's remaining-time label rests on this rounding rule. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    @Test
    public void remainingTimeRoundsToTheNearestSecond() {
        // 89,500 ms is 89.5 s, rounded up to 90 s, which is 1:30.
        assertEquals("1:30", DateTimeUtils.toMinutesAndSecondsString(89_500L));
        // 89,499 ms rounds down to 89 s, which is 1:29.
        assertEquals("1:29", DateTimeUtils.toMinutesAndSecondsString(89_499L));
        assertEquals("0:00", DateTimeUtils.toMinutesAndSecondsString(0L));
    }
}
