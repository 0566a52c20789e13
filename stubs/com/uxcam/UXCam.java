// Stand-in for the UXCam SDK: settings, the session start, screen names, the user and events go to android.util.Log.
package com.uxcam;

import android.util.Log;

import java.util.Map;

/**
 * Unlike the UXCam SDK, no session is recorded and nothing is sent anywhere.
 */
public final class UXCam {
    private static final String TAG = "UXCam";

    private UXCam() {
    }

    public static void optIntoVideoRecording() {
        Log.i(TAG, "video recording opted in");
    }

    public static void occludeAllTextFields(boolean occlude) {
        Log.i(TAG, "occlude all text fields = " + occlude);
    }

    public static void setAutomaticScreenNameTagging(boolean enable) {
        Log.i(TAG, "automatic screen name tagging = " + enable);
    }

    public static void startWithKey(String appKey) {
        Log.i(TAG, "session started with key " + appKey);
    }

    public static void setUserIdentity(String userIdentity) {
        Log.i(TAG, "user identity = " + userIdentity);
    }

    public static void tagScreenName(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void logEvent(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "event " + eventName + " " + properties);
    }
}
