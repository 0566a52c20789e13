package com.norbenex.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility methods for converting and formatting dates and times.
 */
public class DateTimeUtils {

    static private final String LOG_TAG = "TimeUtils";

    /**
     * These products are computed in int before widening; the largest, 604,800,000, still fits.
     */
    static public final long MILLISECONDS_PER_MINUTE = 60 * 1000;
    static public final long MILLISECONDS_PER_HOUR   = 60 * 60 * 1000;
    static public final long MILLISECONDS_PER_DAY    = 24 * 60 * 60 * 1000;
    static public final long MILLISECONDS_PER_WEEK   = 7 * 24 * 60 * 60 * 1000;

    private static final String MINIMAL_DATE_STRING_FORMAT = "yyyyMMdd";
    private static final String STANDARD_DATE_STRING_FORMAT = "yyyy-MM-dd";
    private static final String FULL_DATE_TIME_STRING_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String FULL_DATE_TIME_STRING_FORMAT_ALT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // ----------------------------------------------------------------
    // Class members
    // ----------------------------------------------------------------

    public static String toMinutesAndSecondsString(long millis) {
        // Rounds to the nearest second: 89,500 ms gives 90 s, shown as 1:30, while 89,499 ms gives
        // 1:29.
        int seconds = (int) ((millis + 500) / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }


    public static int minuteOfDayFrom(Calendar cal) {
        return (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
    }


    public static int secondOfDayFrom(Calendar cal) {
        return (minuteOfDayFrom(cal) * 60) + cal.get(Calendar.SECOND);
    }


    public static long millisecondOfDayFrom(Calendar cal) {
        // secondOfDayFrom is at most 86,399, so multiplying by 1000 stays within int range.
        return (secondOfDayFrom(cal) * 1000) + cal.get(Calendar.MILLISECOND);
    }


    public static Calendar calendarFromMinuteOfDay(int minuteOfDay) {
        Calendar cal = Calendar.getInstance();

        // The date, seconds and milliseconds stay at the current time.
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        cal.set(Calendar.MINUTE, minuteOfDay % 60);

        return cal;
    }


    public static Calendar calendarFromDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();

        // Clearing first leaves hour, minute, second and millisecond at zero rather than the
        // current time; month is zero-based, as Calendar expects.
        cal.clear();
        cal.set(year, month, day);

        return cal;
    }


    /** Get a string representing the date encoded, in the given format. */
    private static String toDateString(Calendar cal, String format) {
        // Formats in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(cal.getTime());
    }


    /** Get a minimal format string representing the date encoded. */
    public static String toMinimalYearMonthDayString(Calendar cal) {
        return toDateString(cal, MINIMAL_DATE_STRING_FORMAT);
    }


    /** Get a standard format string representing the date encoded. */
    public static String toStandardYearMonthDayString(Calendar cal) {
        return toDateString(cal, STANDARD_DATE_STRING_FORMAT);
    }


    /** Get a calendar instance representing the date in the date string. */
    private static Calendar calendarFromYearMonthDayString(
            String ymdStr, String format) {
        SimpleDateFormat dtSdf = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();

        try {
            // On a parse failure the returned calendar holds the current time.
            cal.setTime(dtSdf.parse(ymdStr));
        } catch (ParseException ex) {
            Log.e(LOG_TAG, "Invalid date: " + ymdStr);
        }

        return cal;
    }


    /** Get a calendar instance representing the date in the minimal format date string. */
    public static Calendar calendarFromMinimalYearMonthDayString(String minimalDateStr) {
        return calendarFromYearMonthDayString(minimalDateStr, MINIMAL_DATE_STRING_FORMAT);
    }


    /** Get a calendar instance representing the date in the standard format date string. */
    public static Calendar calendarFromStandardYearMonthDayString(String minimalDateStr) {
        return calendarFromYearMonthDayString(minimalDateStr, STANDARD_DATE_STRING_FORMAT);
    }


    public static String fullDateTimeFrom(Calendar cal) {
        return toDateString(cal, FULL_DATE_TIME_STRING_FORMAT);
    }


    public static Calendar calendarFromFullDateTimeString(String dateTimeStr) {
        // Try parsing with a numeric zone offset
        Calendar cal = Calendar.getInstance();

        try {
            // Z accepts numeric offsets such as -0700.
            SimpleDateFormat dfmt = new SimpleDateFormat(FULL_DATE_TIME_STRING_FORMAT);
            cal.setTime(dfmt.parse(dateTimeStr));
        } catch (Exception e1) {
            // Try parsing with a literal 'Z' as UTC
            try {
                SimpleDateFormat dfmt = new SimpleDateFormat(FULL_DATE_TIME_STRING_FORMAT_ALT_1);
                // A quoted 'Z' sets no zone while parsing, so UTC must be set for the value to be
                // read as UTC.
                dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTime(dfmt.parse(dateTimeStr));
            } catch (Exception e2) {
                // If both patterns fail, the current time is returned.
                Log.e(LOG_TAG, "Unable to parse date/time: " + dateTimeStr);
            }
        }

        return cal;
    }


    public static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }


    public static int dayOffset(Calendar fromCal, Calendar toCal) {
        // Clear out the times before comparing so they're at 00:00:00.000 for the days
        fromCal = (Calendar) fromCal.clone();
        toCal = (Calendar) toCal.clone();
        clearTime(fromCal);
        clearTime(toCal);

        long diff = toCal.getTimeInMillis() - fromCal.getTimeInMillis();
        if (diff < 0) {
            diff = (diff - MILLISECONDS_PER_DAY + 1) / MILLISECONDS_PER_DAY;
        } else {
            diff = diff / MILLISECONDS_PER_DAY;
        }

        return (int) diff;
    }


    /** Get the number of seconds between now and the time given in the Calendar. */
    public static int secondsSince(Calendar then) {
        long thenMillis = then.getTimeInMillis();
        long nowMillis = Calendar.getInstance().getTimeInMillis();
        long differenceMillis = nowMillis - thenMillis;
        // Positive for past times; partial seconds are truncated toward zero.
        return (int) (differenceMillis / 1000);
    }
}
