package uk.co.norbenex.me_at.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.appsflyer.AppsFlyerProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.activities.SurveyActivity;

/**
 * Sign-in (Facebook, Apple and Google from JS), analytics (AppEventManager's Facebook
 * events, AppsFlyer, UXCam, Crashlytics) and the rating request, from the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAnalyticsTest {
    /** The messages logged under the tag that contain the text. */
    private static List<String> logged(String tag, String text) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) found.add(item.msg);
        return found;
    }

    @Test
    public void signInTrackingAndRatingFromJs() throws Exception {
        Activity top = Launch.launch();
        assertEquals(SurveyActivity.class, top.getClass());
        Js.eval("var got = {}; function keep(name) { return function () { got[name] = [].slice.call(arguments); }; }");

        // Facebook: the stand-in's login ends cancelled; nobody is logged in.
        Js.eval("var facebook = singletonProxies.FacebookManager;"
                + "facebook.logInWithOptions({permissions: ['email', 'unknown'], callback: keep('facebook')})");
        Js.await("got.facebook", 20000);
        assertEquals("[{\"status\":\"cancelled\"}]", Js.eval("JSON.stringify(got.facebook)"));
        assertEquals("undefined undefined", Js.eval("facebook.accessToken() + ' ' + facebook.logOut()"));
        // Apple: the code's own answer on Android.
        Js.eval("singletonProxies.AppleSignInManager.logInWithOptions({callback: keep('apple')})");
        assertEquals("[{\"status\":\"error\",\"error\":\"Authentication using Apple isn't supported on Android!\"}]", Js.eval("JSON.stringify(got.apple)"));
        assertEquals("false", Js.eval("singletonProxies.AppleSignInManager.signInAvailable()"));

        // Google: the sign-in screen is started from the top activity (the survey) for result 9002; the stand-in's
        // answer comes back through it as cancelled; nobody is signed in.
        Js.eval("var google = singletonProxies.GoogleSignInManager; google.logInWithOptions({callback: keep('google')})");
        ShadowActivity.IntentForResult signIn = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(9002, signIn.requestCode);
        shadowOf(top).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[{\"status\":\"cancelled\"}]", Js.eval("JSON.stringify(got.google)"));
        assertEquals("undefined undefined", Js.eval("google.accessToken() + ' ' + google.logOut()"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Analytics: one event to each service; Facebook takes whole numbers as ints and leaves out booleans.
        Js.eval("SurveyHost.trackEvent('opened', {screen: 'home', count: 3, ok: true})");
        String facebookEvent = logged("AppEventsLogger", " event opened").get(0);
        assertTrue(facebookEvent, facebookEvent.contains(" screen=home") && facebookEvent.contains(" count=3") && !facebookEvent.contains("ok="));
        assertEquals("[event opened {screen=home, count=3.0, ok=true}]", logged("UXCam", "event opened").toString());

        Js.eval("SurveyHost.setUserTrackingIdentity('user-1', {email: 'a@b.c', name: 'Ann'})");
        assertEquals(1, logged("AppEventsLogger", "setUserID user-1").size());
        assertEquals(1, logged("AppEventsLogger", "setUserData email=a@b.c firstName=Ann lastName=null").size());
        assertEquals("user-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertEquals(1, logged("Crashlytics", "user id = user-1").size());
        long end = System.currentTimeMillis() + 20000;
        while (logged("UXCam", "user identity = user-1").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(1, logged("UXCam", "user identity = user-1").size());

        // AppsFlyer has no conversion data offline; its id is its own.
        assertEquals("undefined", Js.eval("SurveyHost.currentAttributionData()"));
        assertTrue(Js.eval("SurveyHost.attributionId()").matches("\\d+-\\d+"));
        Js.eval("SurveyHost.requestTrackingInformation(keep('tracking'))");
        assertEquals("[true]", Js.eval("JSON.stringify(got.tracking)"));

        // Rating: Play review found no Play Store, so no review info was stored and the request shows nothing.
        assertEquals(1, logged("PlayCore", "Play Store app is either not installed").size());
        assertEquals("undefined", Js.eval("SurveyHost.requestRating()"));
        Launch.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
