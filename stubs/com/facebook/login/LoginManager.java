// Stand-in for the Facebook SDK's LoginManager: there is no Facebook app or login screen here, so a login
// ends as if the user closed the dialog: each registered callback gets onCancel on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "Facebook login asked for " + permissions + ": no Facebook login here, cancelled");
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<FacebookCallback<LoginResult>> waiting;
            synchronized (this) {
                waiting = new ArrayList<>(callbacks.values());
            }
            for (FacebookCallback<LoginResult> callback : waiting) callback.onCancel();
        });
    }

    public void logOut() {
        Log.i("LoginManager", "Facebook logout: nobody is logged in");
    }
}
