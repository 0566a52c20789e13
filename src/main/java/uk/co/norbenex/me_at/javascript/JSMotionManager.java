/*
 * Lets JavaScript ask for step counts, with the answer delivered later through a callback. A
 * single shared instance hands out request ids and keeps a table from each id to the JS callback.
 * A request sends an intent to StepsService carrying the id, both timestamps and a result
 * receiver. The receiver looks up and removes the callback by id and calls it error-first, as
 * (error, null) or (null, {numberOfSteps}). init must run before any request, and the nested Proxy
 * is a JSObject that forwards each exported method to this instance.
 */
package uk.co.norbenex.me_at.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Hashtable;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSError;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.StepsService;
import uk.co.norbenex.me_at.app.App;

public class JSMotionManager implements JSMotionManagerJsExport {
    /**
     * Eagerly created singleton; the private constructor leaves its fields null until init is
     * called.
     */
    public final static JSMotionManager instance = new JSMotionManager();

    /**
     * Post-incremented per request, so ids run 0, 1, 2 and so on until init resets them.
     */
    private int currentRequestId;
    /**
     * Hashtable is synchronized, so lookups and removals from the receiver do not need an extra
     * lock.
     */
    private Hashtable<Integer, JSValue> pendingRequests;
    private StepsReceiver stepsReceiver;

    private JSMotionManager() {
    }

    /**
     * Calling init again drops every pending callback and restarts ids at 0. new Handler() binds
     * to the calling thread's Looper, so results arrive on that thread, which must therefore have
     * one.
     */
    public void init() {
        currentRequestId = 0;
        pendingRequests = new Hashtable<>();
        stepsReceiver = new StepsReceiver(new Handler());
    }

    @Override
    public Boolean isPedometerDataAvailable() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isMotionActivityDataAvailable() {
        return Boolean.FALSE;
    }

    @Override
    public void pedometerDataForPeriodWithStartDateEndDateCallback(JSValue startDate, JSValue endDate, JSValue callback) {
        // When unavailable the method returns without calling the callback, so the JS side gets no
        // reply.
        if (!isPedometerDataAvailable()) {
            return;
        }
        long startTimestamp = JSCoreBridge.getInstance().unixTimestamp(startDate);
        long endTimestamp = JSCoreBridge.getInstance().unixTimestamp(endDate);
        // For example, with the counter at 4 this request gets id 4 and the next one gets 5.
        int requestId = currentRequestId++;
        // Registered before the service starts so that the result, whenever it comes, can find its
        // callback.
        pendingRequests.put(requestId, callback);
        Intent intent = new Intent(App.instance, StepsService.class);
        intent.setAction("uk.co.norbenex.me_at.REQUEST_STEPS");
        intent.putExtra("requestId", requestId);
        intent.putExtra("startTimestamp", startTimestamp);
        intent.putExtra("endTimestamp", endTimestamp);
        // A ResultReceiver is Parcelable, so the service can send its answer back to stepsReceiver
        // through this extra.
        intent.putExtra("callback", stepsReceiver);
        App.instance.startService(intent);
    }

    @Override
    public void motionDataForPeriodWithStartDateEndDateCallback(JSValue startDate, JSValue endDate, JSValue callback) {
    }


    private class StepsReceiver extends ResultReceiver {

        public StepsReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            JSCoreBridge bridge = JSCoreBridge.getInstance();
            // Bundle.getInt returns 0 when the key is missing, which would match request 0 if it
            // is still pending.
            int requestId = resultData.getInt("requestId");
            // Ignore results for unknown or already answered requests
            JSValue callback = pendingRequests.get(requestId);
            if(callback == null){
                return;
            }
            // Removing the callback before calling it means a second result for the same id is
            // dropped by the null check.
            pendingRequests.remove(requestId);
            // Any nonzero code is treated as failure, and the callback receives the error as its
            // first argument and null as its second.
            if (resultCode != 0) {
                bridge.call(callback.toFunction(), null,
                        new Object[]{
                                new JSError(bridge.context, "Could not process request at this time"),
                                bridge.jsNull()
                        });
                return;
            }
            // On success the callback gets null, then an object whose numberOfSteps is the "steps"
            // int from the bundle.
            JSObject response = new JSObject(bridge.context);
            response.property("numberOfSteps", resultData.getInt("steps"));
            bridge.call(callback.toFunction(), null,
                    new Object[]{
                            bridge.jsNull(),
                            response
                    });
        }
    }


    public class Proxy extends JSObject implements JSMotionManagerJsExport {

        public Proxy(JSContext ctx) {
            super(ctx);
        }

        @Override
        public Boolean isPedometerDataAvailable() {
            return JSMotionManager.this.isPedometerDataAvailable();
        }

        @Override
        public Boolean isMotionActivityDataAvailable() {
            return JSMotionManager.this.isMotionActivityDataAvailable();
        }

        @Override
        public void pedometerDataForPeriodWithStartDateEndDateCallback(JSValue startDate, JSValue endDate, JSValue callback) {
            JSMotionManager.this.pedometerDataForPeriodWithStartDateEndDateCallback(startDate, endDate, callback);
        }

        @Override
        public void motionDataForPeriodWithStartDateEndDateCallback(JSValue startDate, JSValue endDate, JSValue callback) {
            JSMotionManager.this.motionDataForPeriodWithStartDateEndDateCallback(startDate, endDate, callback);
        }
    }
}
