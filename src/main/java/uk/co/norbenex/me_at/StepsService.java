package uk.co.norbenex.me_at;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers REQUEST_STEPS with the number of steps taken between "startTimestamp" and "endTimestamp"
 * (unix seconds), sent to the "callback" ResultReceiver as code 0 and {requestId, steps}. The step
 * counter sensor only gives the steps since boot, so each request first reads it and keeps the
 * reading (time -> count) in a small history; the steps of a period are summed from the readings
 * that fall in it, after the last reading before it. Without the sensor, or with no reading at
 * all, the reply is an error code with 0 steps. The service stops once nothing is pending.
 */
public class StepsService extends Service implements SensorEventListener {
    public static final String ACTION_REQUEST_STEPS = "uk.co.norbenex.me_at.REQUEST_STEPS";
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_SENSOR = 1;
    public static final int RESULT_NO_DATA = 2;

    private static final String HISTORY_PREFS_NAME = "stepCounterHistory";
    private static final int MAX_READINGS = 2000;
    // Step counters report on change; if no reading comes, the requests are answered from history.
    private static final long READING_TIMEOUT_MILLIS = 5000;

    private SensorManager mSensorManager;
    private Sensor mStepCounter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Intent> mPendingRequests = new ArrayList<>();
    private int mLastStartId;

    private final Runnable mReadingTimeout = new Runnable() {
        @Override
        public void run() {
            mSensorManager.unregisterListener(StepsService.this);
            answerPendingRequests();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mStepCounter = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (intent == null || !ACTION_REQUEST_STEPS.equals(intent.getAction())) {
            stopIfIdle();
        } else if (mStepCounter == null) {
            reply(intent, RESULT_NO_SENSOR, 0);
            stopIfIdle();
        } else {
            mPendingRequests.add(intent);
            if (mPendingRequests.size() == 1) {
                mSensorManager.registerListener(this, mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
                mHandler.postDelayed(mReadingTimeout, READING_TIMEOUT_MILLIS);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mSensorManager.unregisterListener(this);
        mHandler.removeCallbacks(mReadingTimeout);
        saveReading(System.currentTimeMillis(), (long) event.values[0]);
        answerPendingRequests();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mHandler.removeCallbacks(mReadingTimeout);
        super.onDestroy();
    }

    private void answerPendingRequests() {
        TreeMap<Long, Long> readings = loadReadings();
        for (Intent request : mPendingRequests) {
            if (readings.isEmpty()) {
                reply(request, RESULT_NO_DATA, 0);
            } else {
                long startMillis = request.getLongExtra("startTimestamp", 0) * 1000;
                long endMillis = request.getLongExtra("endTimestamp", 0) * 1000;
                reply(request, RESULT_OK, stepsBetween(readings, startMillis, endMillis));
            }
        }
        mPendingRequests.clear();
        stopIfIdle();
    }

    /**
     * The last reading at or before the start is the baseline. A count lower than the one before
     * means the device restarted, so that count is all steps since then.
     */
    static int stepsBetween(TreeMap<Long, Long> readings, long startMillis, long endMillis) {
        long steps = 0;
        Long previous = null;
        for (Map.Entry<Long, Long> reading : readings.entrySet()) {
            if (reading.getKey() > endMillis) {
                break;
            }
            long count = reading.getValue();
            if (previous != null && reading.getKey() > startMillis) {
                steps += count >= previous ? count - previous : count;
            }
            previous = count;
        }
        return (int) steps;
    }

    private void reply(Intent request, int resultCode, int steps) {
        ResultReceiver callback = request.getParcelableExtra("callback");
        if (callback == null) {
            return;
        }
        Bundle result = new Bundle();
        result.putInt("requestId", request.getIntExtra("requestId", -1));
        result.putInt("steps", steps);
        callback.send(resultCode, result);
    }

    private void stopIfIdle() {
        if (mPendingRequests.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    private SharedPreferences history() {
        return getSharedPreferences(HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private TreeMap<Long, Long> loadReadings() {
        TreeMap<Long, Long> readings = new TreeMap<>();
        for (Map.Entry<String, ?> entry : history().getAll().entrySet()) {
            if (entry.getValue() instanceof Long) {
                readings.put(Long.valueOf(entry.getKey()), (Long) entry.getValue());
            }
        }
        return readings;
    }

    private void saveReading(long timeMillis, long count) {
        SharedPreferences.Editor editor = history().edit().putLong(String.valueOf(timeMillis), count);
        TreeMap<Long, Long> readings = loadReadings();
        // The oldest readings go first once the history is full.
        for (int excess = readings.size() + 1 - MAX_READINGS; excess > 0; excess--) {
            editor.remove(String.valueOf(readings.pollFirstEntry().getKey()));
        }
        editor.apply();
    }
}
