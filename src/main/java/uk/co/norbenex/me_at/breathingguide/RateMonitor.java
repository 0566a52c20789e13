package uk.co.norbenex.me_at.breathingguide;

import android.os.SystemClock;
import android.util.Log;

/**
 * Rate monitor for logging event rates per second.
 */
public class RateMonitor {

    private static final String LOG_TAG = "RateMonitor";

    public static final long MIN_REPORTING_PERIOD_MILLIS = 1000; // 1 sec
    public static final long MAX_REPORTING_PERIOD_MILLIS = 60000; // 1 min
    public static final long DEFAULT_REPORTING_PERIOD_MILLIS = 2000; // 2 sec

    private long mTickCount;
    private long mFirstTickElapsedRealtimeMillis;
    private long mLastTickElapsedRealtimeMillis;
    private long mReportingPeriodMillis;
    private long mReportAtElapsedRealtimeMillis;
    private String mLogNameString;
    private String mLogUnitString;
    private boolean mLogReportingIsEnabled;

    public RateMonitor() {
        // reporting period defaults to the default period, enabling logging must be called manually
        setReportingPeriodMillis(DEFAULT_REPORTING_PERIOD_MILLIS);
    }

    public RateMonitor(long reportingPeriodMillis) {
        // set the reporting period, enabling logging must be called manually
        setReportingPeriodMillis(reportingPeriodMillis);
    }

    public RateMonitor(String eventName, String eventUnit) {
        // enable periodic reporting of event rate using default period
        enableLogReporting(DEFAULT_REPORTING_PERIOD_MILLIS, eventName, eventUnit);
    }

    public RateMonitor(long reportingPeriodMillis, String eventName, String eventUnit) {
        // enable periodic reporting of event rate
        enableLogReporting(reportingPeriodMillis, eventName, eventUnit);
    }

    /**
     * Out-of-range values are clamped, so 500 becomes 1000 and 120000 becomes 60000.
     */
    public void setReportingPeriodMillis(long reportingPeriodMillis) {
        // keep reporting period within allowed min and max range
        if (reportingPeriodMillis < MIN_REPORTING_PERIOD_MILLIS) {
            this.mReportingPeriodMillis = MIN_REPORTING_PERIOD_MILLIS;
        } else if (reportingPeriodMillis > MAX_REPORTING_PERIOD_MILLIS) {
            this.mReportingPeriodMillis = MAX_REPORTING_PERIOD_MILLIS;
        } else {
            this.mReportingPeriodMillis = reportingPeriodMillis;
        }
    }

    /**
     * Throws before changing anything, so a rejected call leaves the previous logging state
     * intact.
     */
    public void enableLogReporting(String eventName, String eventUnit) {
        // Event name and unit must be supplied.
        if (eventName == null || eventUnit == null) {
            throw new IllegalArgumentException("Name and unit must be supplied to enable log reporting");
        }
        // Log reporting is enabled with name and unit set
        mLogReportingIsEnabled = true;
        this.mLogNameString = eventName;
        this.mLogUnitString = eventUnit;
    }

    public void enableLogReporting(long reportingPeriodMillis, String eventName, String eventUnit) {
        // enable logging using caller supplied reporting period (subject to min and max range)
        setReportingPeriodMillis(reportingPeriodMillis);
        enableLogReporting(eventName, eventUnit);
    }

    public void disableLogReporting() {
        // disable log reporting
        mLogReportingIsEnabled = false;
    }

    /**
     * A zero first-tick time means no period has started. elapsedRealtime is positive, so the
     * first call always starts a period.
     */
    public void tick() {
        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();

        if (mFirstTickElapsedRealtimeMillis > 0) {
            // first tick has already been recorded - count this tick and record its timestamp
            mTickCount++;
            mLastTickElapsedRealtimeMillis = elapsedRealtimeMillis;

            // check if report location has been reached, do report if it has been reached
            if (elapsedRealtimeMillis >= mReportAtElapsedRealtimeMillis) {
                reportRate();
            } else {
                // report location not been reached - do not report yet
                return;
            }
        }

        // first tick of a reporting period - reset count and record timestamp
        mTickCount = 0;
        mFirstTickElapsedRealtimeMillis = elapsedRealtimeMillis;
        mLastTickElapsedRealtimeMillis = elapsedRealtimeMillis;

        // set next report location to now plus reporting period
        mReportAtElapsedRealtimeMillis = elapsedRealtimeMillis + mReportingPeriodMillis;
    }

    public float reportRate() {
        // The count excludes the first tick, so it equals the number of intervals. For example, 21
        // evenly spaced ticks over 2000 ms give mTickCount 20 and a rate of 20 / 2.0 = 10.0 per
        // second.
        long reportingPeriodMillis = mLastTickElapsedRealtimeMillis - mFirstTickElapsedRealtimeMillis;
        // A zero span, such as a single tick, reports 0 instead of dividing by zero.
        float rate = 0;

        // calculate the rate
        if (reportingPeriodMillis > 0) {
            // calculate the rate in events per second
            rate = (float) mTickCount / (0.001f * (float) reportingPeriodMillis);
        }

        // log the rate if log reporting is enabled
        if (mLogReportingIsEnabled) {
            // String.format uses the default locale, so the decimal separator can vary.
            Log.i(LOG_TAG, mLogNameString + " : " + String.format("%.1f", rate) + " " + mLogUnitString);
        }

        return rate;
    }
}
