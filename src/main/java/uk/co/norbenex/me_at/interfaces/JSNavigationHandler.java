/*
 * Lists the native services a survey script can ask for: the current Activity, survey readiness
 * and presentation, local notifications, email, sounds by URL or numeric id, fullscreen video,
 * update checks and a rebalance flow. Several arguments arrive as raw JSObject values or JS
 * arrays, so reading their fields is left to the implementation.
 */
package uk.co.norbenex.me_at.interfaces;

import android.app.Activity;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.activities.SurveyActivity;

/**
 * Interface passed in to the survey JSContext which can be used to send messages to the native
 */

public interface JSNavigationHandler {
    Activity getAvailableActivity();
    void onSurveyReady(SurveyActivity surveyActivity);
    void presentSurvey(long advanceDelay);
    void scheduleNotification(JSBaseArray<JSValue> notifications, Boolean repeat);
    void removeNotifications(JSBaseArray<JSValue> ids);
    void sendEmail(JSObject message);
    void replaceSurveysWith(long surveyPackId);
    void playSound(String url);
    void playSound(int id);
    void playVideoFullscreen(String name, JSObject videoExtension);

    void checkForUpdate();

    void applyUpdateIfAvailable();

    void startRebalanceFlow();
}
