// Stand-in for the Facebook SDK's AppEventsLogger: app events and user data go to android.util.Log.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Each method only writes to Logcat; the Facebook SDK would queue these events and user data for
 * upload to Facebook.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public static void setUserID(String userID) {
        Log.i(TAG, "setUserID " + userID);
    }

    public static void setUserData(String email, String firstName, String lastName, String phone, String dateOfBirth,
                                   String gender, String city, String state, String zip, String country) {
        Log.i(TAG, "setUserData email=" + email + " firstName=" + firstName + " lastName=" + lastName + " phone=" + phone
                + " dateOfBirth=" + dateOfBirth + " gender=" + gender + " city=" + city + " state=" + state
                + " zip=" + zip + " country=" + country);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) params.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, packageName + " event " + eventName + params);
    }
}
