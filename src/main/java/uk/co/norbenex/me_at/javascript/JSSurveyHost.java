/*
 * Connects the JavaScriptCore context used by the survey scripts to Android screens,
 * notifications, preferences and media. The JS side calls methods on a JSSurveyHostProxy object
 * assigned to the global "SurveyHost", and each override in that proxy forwards to a method of the
 * outer host. initializeAndLoadBundledLibs must run first: it creates the proxy and globals,
 * registers the singleton proxies, then evaluates every file in the libs directory. start then
 * requires "./main", which must launch a survey. Each launch stores its options in activeSurveys
 * under an increasing id, and running SurveyActivity instances are tracked on two stacks whose
 * indices stay aligned.
 */
package uk.co.norbenex.me_at.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AlignmentSpan;
import android.util.Size;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ShareCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.AppActivity;
import uk.co.norbenex.me_at.activities.AudioPlayerActivity;
import uk.co.norbenex.me_at.activities.BreathingGuideActivity;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.activities.PermissionDelegateActivity;
import uk.co.norbenex.me_at.activities.RebalanceActivity;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.activities.VideoPlayerActivity;
import uk.co.norbenex.me_at.api.ApiAgentJsExport;
import uk.co.norbenex.me_at.api.ApiAgentProxy;
import uk.co.norbenex.me_at.api.ApiHelper;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.app.AppReviewManager;
import uk.co.norbenex.me_at.async.ValueCallback;
import uk.co.norbenex.me_at.audio.AudioPlayer;
import uk.co.norbenex.me_at.auth.apple.AppleAuthJsExport;
import uk.co.norbenex.me_at.auth.apple.AppleAuthProxy;
import uk.co.norbenex.me_at.auth.facebook.FacebookAuthJsExport;
import uk.co.norbenex.me_at.auth.facebook.FacebookAuthProxy;
import uk.co.norbenex.me_at.auth.google.GoogleAuthJsExport;
import uk.co.norbenex.me_at.auth.google.GoogleAuthProxy;
import uk.co.norbenex.me_at.database.DBHelper;
import uk.co.norbenex.me_at.database.SyncStore;
import uk.co.norbenex.me_at.database.SyncStoreJsExport;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.managers.AnimationManager;
import uk.co.norbenex.me_at.managers.AppEventManager;
import uk.co.norbenex.me_at.managers.AppsFlyerManager;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.JSNotificationCenterManager;
import uk.co.norbenex.me_at.managers.JsonParser;
import uk.co.norbenex.me_at.managers.LocalizationManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.managers.TestManagerJsExport;
import uk.co.norbenex.me_at.managers.TestManagerProxy;
import uk.co.norbenex.me_at.managers.UINotificationManager;
import uk.co.norbenex.me_at.sections.PopupSection;
import uk.co.norbenex.me_at.store.StoreManagerJsExport;
import uk.co.norbenex.me_at.store.StoreManagerProxy;
import uk.co.norbenex.me_at.utils.CryptoUtils;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.PSYTIdentifiers;
import uk.co.norbenex.me_at.utils.Px;
import uk.co.norbenex.me_at.utils.ScreenUtils;
import uk.co.norbenex.me_at.utils.SecurePreferences;
import uk.co.norbenex.me_at.utils.SpannableStringUtils;

/**
 * Used through the static instance, so all state below is shared by every caller in the process.
 */
public class JSSurveyHost {
    /**
     * Property names of the object returned by safeMargins.
     */
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String TOP = "top";
    private static final String BOTTOM = "bottom";
    /**
     * Property names set once on the SurveyHost proxy when it is constructed.
     */
    private static final String PLATFORM = "platform";
    private static final String ANDROID = "android";
    private static final String PLATFORM_VERSION = "platformVersion";
    private static final String PLATFORM_BUILD_NUMBER = "platformBuildNumber";
    private static final String SCREEN_SCALE = "screenScale";

    /**
     * Created in initializeAndLoadBundledLibs and null before that. setBadgeNumber checks for
     * null, but the screen size getters and setters dereference it directly, so they need
     * initialization to have run.
     */
    private JSSurveyHostProxy proxy;
    /**
     * Taken from the bridge singleton in the constructor, so it is fixed before any proxy is
     * built.
     */
    private JSCoreBridge js;
    private JSConsole jsConsole;
    private JSGlobals jsGlobals;
    /**
     * Survey names, pushed together with surveyActivities so that index i in both stacks refers to
     * the same survey; visibleSurveyName reads the top entry.
     */
    private Stack<String> launchedSurveys;
    /**
     * Activities in launch order; getTopActivityNotFinishing walks it from the top down.
     */
    private Stack<SurveyActivity> surveyActivities;
    /**
     * Launch options keyed by survey id, read back through getSurveyForId; hasSurvey reports
     * whether any entry is present.
     */
    private Map<Long, JSObject> activeSurveys;
    /**
     * Next survey id to hand out; launches post-increment it, so the first survey gets id 0.
     */
    private long currentSurveyId;
    /**
     * Makes onSurveyReady clear system notifications only the first time a survey becomes ready.
     */
    private boolean hasActiveSurvey;
    private JSMotionManager.Proxy motionManagerProxy;
    private ApiAgentProxy mApiAgentProxy;
    private FacebookAuthProxy mFacebookAuthProxy;
    private AppleAuthProxy mAppleAuthProxy;
    private GoogleAuthProxy mGoogleAuthProxy;
    private StoreManagerProxy mStoreManagerProxy;
    private TestManagerProxy mTestManagerProxy;
    private JSDownloadManager.Proxy downloadManagerProxy;
    public JSObject mJSObjectPendingJsNotificationInfo;
    /**
     * Static, so the JS delegate of the most recent add-on launch is reachable from other classes
     * without a host reference.
     */
    public static JSObject addOnDelegate;
    /**
     * Request code of the add-on activity started for result; -1 means none is open.
     */
    private int mCurrentAddOnRequestCode = -1;

    /**
     * At most one player is held; each playSound releases the previous player before creating a
     * new one.
     */
    private MediaPlayer mMediaPlayer;

    private SyncStore.Proxy syncStoreProxy;

    /**
     * Type tags stored under the meta key of a bundle property. setBundleProperty writes only
     * BOOLEAN, DOUBLE, STRING and OBJECT, and getBundleProperty compares them with equals because
     * they are boxed Integers.
     */
    private static final Integer TYPE_BOOLEAN = 0;
    private static final Integer TYPE_INT = 1;
    private static final Integer TYPE_FLOAT = 2;
    private static final Integer TYPE_DOUBLE = 3;
    private static final Integer TYPE_STRING = 4;
    private static final Integer TYPE_OBJECT = 5;
    public static final String ICON_BADGE_NUMBER = "iconBadgeNumber";
    /**
     * Built eagerly when the class loads, which also fetches the JSCoreBridge singleton at that
     * moment.
     */
    public static JSSurveyHost instance = new JSSurveyHost();
    /**
     * Set only after every bundled library evaluates without an exception; sendJSNotification
     * checks it before touching the proxy.
     */
    private boolean mInitialized = false;

    /**
     * Always reports a non-debug build to the JS side.
     */
    public Boolean isDebug() {
        return false;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Returns the receiver itself, so callers must already hold an instance, usually the static
     * one.
     */
    public JSSurveyHost getInstance() {
        return this;
    }

    private Boolean canOpenURL(final String url) {
        String protocolLC = url.toLowerCase(Locale.ROOT);
        return protocolLC.startsWith("tel:") || protocolLC.startsWith("http:") || protocolLC.startsWith("https:");
    }



    /**
     * True once every launched SurveyActivity has been removed through
     * surveyClosed(SurveyActivity).
     */
    public boolean isSurveyActivitiesStackEmpty() {
        return surveyActivities.empty();
    }

    private void loadUpJS(String fileName) { }

    /**
     * Only the id goes in the intent; the options stay in activeSurveys under that id and can be
     * fetched with getSurveyForId.
     */
    public void presentSurvey(Context context, long surveyId) {
        Intent myIntent = new Intent(context, SurveyActivity.class);
        myIntent.putExtra("surveyId", surveyId);
        LogManager.log("Activity navigation > Starting SurveyActivity, surveyId = " + surveyId + " inside presentSurvey");
        context.startActivity(myIntent);
    }

    public StoreManagerProxy getStoreManagerProxy() {
        return mStoreManagerProxy;
    }

    public void applyProjectUpdateIfAvailable() { }

    public void checkForProjectUpdate() { }



    /**
     * stop runs first so a sound already playing is released; the completion listener releases
     * this player once it finishes, leaving mMediaPlayer null.
     */
    public void playSound(final Context context, final int mediaId) {
        stop();
        mMediaPlayer = MediaPlayer.create(context, mediaId);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
            }
        });
        mMediaPlayer.start();
    }

    /**
     * Nulling the field after release makes repeated calls harmless.
     */
    public void stop() {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Unlike the resource overload, no completion listener is set, so this player is held until
     * the next stop or playSound call.
     */
    public void playSound(final Context context, final String soundUrl) {
        stop();
        Uri uri = Uri.parse(soundUrl);
        mMediaPlayer = MediaPlayer.create(context, uri);
        mMediaPlayer.start();
    }
    /**
     * Only removes the pending alarm; removeNotifications also cancels the visible notification
     * and the database row.
     */
    private void cancelScheduledNotificationWithId(final Context context, final String externalId) {
        UINotificationManager.INSTANCE.cancelScheduledNotificationWithId(context, externalId);
    }

    /**
     * autoPlay defaults to false when the options lack it.
     */
    public void playFullscreenVideoFromURL(
            final Context context, final String mediaSource, final JSObject options) {
        Intent myIntent = new Intent(context, VideoPlayerActivity.class);
        myIntent.putExtra("mediaSource", mediaSource);
        final Boolean autoPlay = js.getBoolean(options, "autoPlay", false);
        myIntent.putExtra("autoPlay", autoPlay);
        LogManager.log("Activity navigation > Starting an activity, url = " + mediaSource + " inside playVideoFullscreen");
        context.startActivity(myIntent);
    }

    /**
     * Started with plain startActivity, so closeCurrentAddon cannot finish it; the
     * "rebalance-mindfulness" add-on starts the same activity for result instead.
     */
    public void startRebalanceFlow(Context context) {
        Intent myIntent = new Intent(context, RebalanceActivity.class);
        LogManager.log("Activity navigation > Starting RebalanceActivity inside startRebalanceFlow");
        context.startActivity(myIntent);
    }

    /**
     * hasActiveSurvey is never reset in this class, so cancelAll runs once per process.
     */
    public void onSurveyReady(SurveyActivity surveyActivity) {
        // only for the first time
        if (!hasActiveSurvey) {
            hasActiveSurvey = true;
            NotificationManager notificationManager = (NotificationManager) surveyActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    public void openURL(String url) {
        if (url == null) return;
        try {
            String[] components = url.split(":", 2);
            if (components.length == 2) {
                url = components[0].toLowerCase(Locale.ROOT) + ":" + components[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // tel: URLs open the dialer with the number filled in through ACTION_DIAL; every other URL
        // goes to ACTION_VIEW.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            intent.setData(Uri.parse(url));
            LogManager.log("Activity navigation > Starting an activity, updatedUrl = " + url + " inside openURL");
            getTopActivity().startActivity(intent);
        } else {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(url));
            LogManager.log("Activity navigation > Starting an activity, updatedUrl = " + url + " inside openURL");
            getTopActivity().startActivity(urlIntent);
        }
    }

    /**
     * Gives the JS layout code a width and height in dp for text drawn in the font described by a
     * CSS string.
     */
    public JSObject measureTextWithFont(String text, String fontCSSString, JSValue options) {
        JSObject result = new JSObject(js.context);
        try {
            FontUtils.FontInfo fontInfo = FontUtils.fontWithCSSString(fontCSSString);
            Float letterSpacingEm = null;
            // letterSpacing is divided by 16 to give em units, so letterSpacing 8 becomes 0.5 em;
            // an undefined or non-numeric value leaves it null.
            if (options != null && !options.isUndefined()) {
                JSObject optionsObj = options.toObject();
                if (optionsObj.property("letterSpacing").isNumber()) {
                    letterSpacingEm = optionsObj.property("letterSpacing").toNumber().floatValue() / 16;
                }
            }
            result.property("width", FontUtils.widthOfString(text, fontInfo, letterSpacingEm));
            // Height is the font size converted from pixels to dp, not the measured height of the
            // text.
            result.property("height", MiscUtils.pixelsToDP(fontInfo.size));
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.logError("Error inside measureTextWithFont. text = " + text + ", font = " + fontCSSString + ", options = " + (options != null ? options.toJSON() : null));
        }
        // Reached only after an exception, so the JS side gets null instead of a partly filled
        // object.
        return null;
    }

    /**
     * Returns a new empty JS object on each call.
     */
    public JSObject appConfig() {
        return new JSObject(JSCoreBridge.getInstance().context);
    }

    /**
     * The delegate is stored statically before the name is checked, so it replaces the previous
     * one even for an unsupported add-on name. mCurrentAddOnRequestCode is the request code
     * for startActivityForResult, which is how closeCurrentAddon finds the add-on activity again;
     * -1 means none is open. An unsupported name leaves the previous request code in place.
     */
    public void launchAddonWithOptionsAndJSDelegate(String name, JSObject options, JSObject JSDelegate) {
        addOnDelegate = JSDelegate;
        // Every option is read with the OrNull getters, so missing keys put null extras on the
        // intent.
        if (name.equals("audio-player")) {
            mCurrentAddOnRequestCode = AudioPlayerActivity.ACTIVITY_REQUEST_CODE;
            Intent audioPlayerIntent = new Intent(getTopActivity().getApplicationContext(), AudioPlayerActivity.class);
            audioPlayerIntent.putExtra("audioURL", js.getStringOrNull(options, "audioURL"));
            audioPlayerIntent.putExtra("announceClip", js.getStringOrNull(options, "announceClip"));
            audioPlayerIntent.putExtra("title", js.getStringOrNull(options, "title"));
            audioPlayerIntent.putExtra("backgroundImage", js.getStringOrNull(options, "backgroundImage"));
            audioPlayerIntent.putExtra("albumArt", js.getStringOrNull(options, "albumArt"));
            audioPlayerIntent.putExtra("countdownSeconds", js.getFloatOrNull(options, "countdownSeconds"));
            audioPlayerIntent.putExtra("accentColor", js.getStringOrNull(options, "accentColor"));
            audioPlayerIntent.putExtra("transitionStyle", js.getStringOrNull(options, "transitionStyle"));
            audioPlayerIntent.putExtra("trackColor", js.getStringOrNull(options, "trackColor"));
            audioPlayerIntent.putExtra("titleFont", js.getStringOrNull(options, "titleFont"));
            audioPlayerIntent.putExtra("durationFont", js.getStringOrNull(options, "durationFont"));
            audioPlayerIntent.putExtra("finishWithAnnounceClip", js.getBooleanOrNull(options, "finishWithAnnounceClip"));
            audioPlayerIntent.putExtra("skipIntroInitially", js.getBooleanOrNull(options, "skipIntroInitially"));
            audioPlayerIntent.putExtra("introEndsAt", js.getFloatOrNull(options, "introEndsAt"));
            audioPlayerIntent.putExtra("skipIntroButtonColor", js.getStringOrNull(options, "skipIntroButtonColor"));
            audioPlayerIntent.putExtra("skipIntroButtonFont", js.getStringOrNull(options, "skipIntroButtonFont"));
            LogManager.log("Activity navigation > Starting AudioPlayerActivity inside launchAddonWithOptionsAndJSDelegate");
            // A "fade" transitionStyle swaps the default window animation for the platform fade in
            // and fade out.
            if ("fade".equals(JSCoreBridge.getInstance().getStringOrNull(options, "transitionStyle"))) {
                Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getTopActivity(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                getTopActivity().startActivityForResult(audioPlayerIntent, mCurrentAddOnRequestCode, bundle);
            } else {
                getTopActivity().startActivityForResult(audioPlayerIntent, mCurrentAddOnRequestCode);
            }
        } else if (name.equals("breathing-guide")) {
            Intent breathingGuideIntent = new Intent(getTopActivity().getApplicationContext(), BreathingGuideActivity.class);
            mCurrentAddOnRequestCode = BreathingGuideActivity.RESOURCE_CODE;
            breathingGuideIntent.putExtra("standardTransitionDuration", options.property("standardTransitionDuration").toNumber().doubleValue());
            breathingGuideIntent.putExtra("fontPrimary", options.property("fontPrimary").toString());
            breathingGuideIntent.putExtra("fontPrimaryLight", options.property("fontPrimaryLight").toString());
            breathingGuideIntent.putExtra("startAudioAt", options.property("startAudioAt").toNumber().doubleValue());
            breathingGuideIntent.putExtra("transitionDuration", options.property("transitionDuration").toNumber().doubleValue());
            breathingGuideIntent.putExtra("startBreathViewAt", options.property("startBreathViewAt").toNumber().doubleValue());
            breathingGuideIntent.putExtra("endBreathViewAt", options.property("endBreathViewAt").toNumber().doubleValue());
            breathingGuideIntent.putExtra("ballSize", options.property("ballSize").toNumber().doubleValue());
            breathingGuideIntent.putExtra("playButtonImage", options.property("playButtonImage").toString());
            breathingGuideIntent.putExtra("pauseButtonImage", options.property("pauseButtonImage").toString());
            breathingGuideIntent.putExtra("closeButtonImage", options.property("closeButtonImage").toString());
            breathingGuideIntent.putExtra("muteButtonImage", options.property("muteButtonImage").toString());
            breathingGuideIntent.putExtra("backgroundColor", options.property("backgroundColor").toString());
            breathingGuideIntent.putExtra("foregroundColor", options.property("foregroundColor").toString());
            breathingGuideIntent.putExtra("modeText", options.property("modeText").toString());
            breathingGuideIntent.putExtra("audio", options.property("audio").toString());
            breathingGuideIntent.putExtra("breathDurations", js.toStringArray(options.property("breathDurations")));
            breathingGuideIntent.putExtra("transitionTimes", js.toStringArray(options.property("transitionTimes")));
            breathingGuideIntent.putExtra("text", options.property("text").toString());

            LogManager.log("Activity navigation > Starting BreathingGuideActivity inside launchAddonWithOptionsAndJSDelegate");
            getTopActivity().startActivityForResult(breathingGuideIntent, mCurrentAddOnRequestCode);
        } else if (name.equals("rebalance-mindfulness")) {
            // No options are passed; the activity is started for result so that closeCurrentAddon
            // can finish it.
            mCurrentAddOnRequestCode = RebalanceActivity.RESOURCE_CODE;
            Intent rebalanceIntent = new Intent(getTopActivity(), RebalanceActivity.class);
            LogManager.log("Activity navigation > Starting RebalanceActivity inside launchAddonWithOptionsAndJSDelegate");
            getTopActivity().startActivityForResult(rebalanceIntent, mCurrentAddOnRequestCode);
        } else {
            LogManager.logError("Addon not supported with name: " + name);
        }
    }

    /**
     * finishActivity is called on whatever activity is on top now, which finishes an activity that
     * this one started with that request code; the reset makes a second call a no-op.
     */
    public void closeCurrentAddon() {
        if (mCurrentAddOnRequestCode != -1) {
            getTopActivity().finishActivity(mCurrentAddOnRequestCode);
            mCurrentAddOnRequestCode = -1;
        }
    }

    public String urlForBundleFile(String filePath) {
        return Uri.fromFile(new File(FileUtils.assetsDirectory + File.separator + filePath)).toString();
    }

    private Object applicationInfoForKey(String key) {
        return new Object();
    }


    /**
     * Persists the number as well as setting it on the proxy.
     */
    public void setBadgeNumber(int badgeNumber) {
        setBadgeNumber(badgeNumber, true);
    }

    /**
     * With update false only the JS property changes; with true the value is also stored as a
     * string, which the proxy constructor reads back on the next start.
     */
    public void setBadgeNumber(int badgeNumber, boolean update) {
        try {
            // The proxy is only set once the JS context has been initialized
            if (proxy != null) {
                proxy.property(ICON_BADGE_NUMBER, badgeNumber);
            }
        } catch (JSException e) {
            e.printStackTrace();
        }

        // We need to try to store this in local storage!
        if (update) {
            App.instance.getPreferences().putString(ICON_BADGE_NUMBER, String.valueOf(badgeNumber));
        }
    }

    /**
     * Both stacks are pushed together so that indices keep matching; surveyClosed depends on this.
     */
    public void surveyActivityLaunched(SurveyActivity surveyActivity) {
        surveyActivities.push(surveyActivity);
        launchedSurveys.push(surveyActivity.mSurveyName);
    }

    public void surveyClosed(SurveyActivity surveyActivity) {
        // pop without having to remember the name first, in case surveys
        //  are opened in sequence and then closed out-of-sequence
        int idx = surveyActivities.indexOf(surveyActivity);
        if (idx == -1) {
            return;
        }
        // The same index is removed from both stacks, which keeps them aligned even when a lower
        // survey closes first.
        launchedSurveys.remove(idx);
        surveyActivities.remove(idx);
        // Also drops the launch options, so getSurveyForId returns null for this id afterwards.
        activeSurveys.remove(surveyActivity.mSurveyId);
    }

    /**
     * Pops the top name whatever the id is, and leaves surveyActivities untouched; on an empty
     * stack Stack.pop throws EmptyStackException.
     */
    public void surveyClosed(long surveyId) {
        launchedSurveys.pop();
        activeSurveys.remove(surveyId);
    }


    /**
     * Walks the survey stack from the top and returns the first activity that is neither finishing
     * nor destroyed. For a stack [A, B] where B is finishing, A is returned; if none qualifies,
     * the main activity from App is used.
     */
    private Activity getTopActivityNotFinishing() {
        Activity topActivity = null;
        for (int i=surveyActivities.size()-1; i>=0; i--) {
            SurveyActivity surveyActivity = surveyActivities.get(i);
            if (surveyActivity != null && !surveyActivity.isFinishing() && !surveyActivity.isDestroyed()) {
                topActivity = surveyActivity;
                break;
            }
        }

        if (topActivity == null) {
            topActivity = App.instance.getMainActivity();
        }
        return topActivity;
    }

    public Activity getTopActivity() {
        return getTopActivityNotFinishing();
    }

    /**
     * Returns NaN if the property read throws; the value is in dp because initialization stores
     * converted pixels.
     */
    public double getScreenWidth() {
        double width = Double.NaN;
        try {
            width = proxy.property("screenWidth").toNumber();
        } catch (JSException e) {
            e.printStackTrace();
        }
        return width;
    }

    /**
     * Writes straight to the proxy, so later reads through getScreenWidth and by JS code see the
     * new value.
     */
    public void setScreenWidth(double screenWidth) {
        try {
            proxy.property("screenWidth", screenWidth);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public double getScreenHeight() {
        double height = Double.NaN;
        try {
            height = proxy.property("screenHeight").toNumber();
        } catch (JSException e) {
            e.printStackTrace();
        }
        return height;
    }

    public void setScreenHeight(double screenHeight) {
        try {
            proxy.property("screenHeight", screenHeight);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as the density factor from ScreenUtils, not as a dp value.
     */
    public void setScreenScale(double screenScale) {
        try {
            proxy.property("screenScale", screenScale);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public double getScreenScale() {
        double scale = Double.NaN;
        try {
            scale = proxy.property("screenScale").toNumber();
        } catch (JSException e) {
            e.printStackTrace();
        }
        return scale;
    }

    /**
     * Reported to JS as platformVersion when the proxy is built.
     */
    public String platformVersion() {
        return App.instance.appVersionName();
    }

    private String platformBuildNumber() {
        return App.instance.appVersionCodeAsString();
    }

    /**
     * Runs when the static instance is created; it only sets up empty collections, and the JS side
     * is built later in initializeAndLoadBundledLibs.
     */
    public JSSurveyHost() {
        js = JSCoreBridge.getInstance();
        currentSurveyId = 0;
        hasActiveSurvey = false;
        launchedSurveys = new Stack<>();
        surveyActivities = new Stack<>();
        activeSurveys = new HashMap<>();
        mInitialized = false;
    }

    /**
     * Any exception, including the declared NoSuchMethodException, is printed and swallowed, so
     * callers must check isInitialized.
     */
    public void initialize() {
        try {
            initializeAndLoadBundledLibs(new File(FileUtils.libsDirectory));
            LogManager.log("sHost.start()");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns early for a null directory, a directory that cannot be listed, or an earlier
     * successful run. The steps below run in order: SurveyHost proxy and globals first, then the
     * singleton proxies, then FontUtils, and the library files last so their code finds all of
     * these in place.
     */
    public void initializeAndLoadBundledLibs(File libsDir) throws NoSuchMethodException {
        if (libsDir == null) {
            return;
        }
        File[] jsFiles = libsDir.listFiles();
        if (jsFiles == null) {
            return;
        }
        if (mInitialized) {
            return;
        }

        // The screen size is in pixels; it is converted to dp before being written to the proxy.
        Size screenSize = ScreenUtils.getScreenSize(App.instance);

        LogManager.log("screenSize to set to SurveyHost = (" + screenSize.getWidth() + ", " + screenSize.getHeight() + ")");

        try {
            // register the JSSurveyHost proxies object as "SurveyHost"
            proxy = new JSSurveyHostProxy(js.context);
            jsGlobals = new JSGlobals(js.context);

            LogManager.log("js.assign(\"SurveyHost\", proxy);");
            // Assigned before the screen size setters run, which write to this same proxy object.
            js.assign("SurveyHost", proxy);
            LogManager.log("after js.assign(\"SurveyHost\", proxy);");

            setScreenWidth(MiscUtils.pixelsToDP(screenSize.getWidth()));
            setScreenHeight(MiscUtils.pixelsToDP(screenSize.getHeight()));
            setScreenScale(ScreenUtils.getAccurateDensityFactor());
            jsConsole = new JSConsole(js.context);
            js.assign("console", jsConsole);
            // Registers the named functions of jsGlobals as globals of the context.
            js.setGlobals(jsGlobals, "alert", "setTimeout", "clearTimeout", "require", "setGlobalErrorListener");
        } catch (JSException e) {
            e.printStackTrace();
        }

        // Initialize the singleton proxies and assign them to the context

        JSObject singletonProxies = js.eval("singletonProxies = {}").toObject();

        // Each proxy follows the same pattern: build it on the context, pass it and its JsExport
        // interface to proxyMethods, then attach it to singletonProxies under the name the scripts
        // use.
        syncStoreProxy = SyncStore.instance.new Proxy(js.context);

        js.proxyMethods(syncStoreProxy, SyncStoreJsExport.class);

        js.assign(singletonProxies, "SyncStore", syncStoreProxy);

        motionManagerProxy = JSMotionManager.instance.new Proxy(js.context);

        js.proxyMethods(motionManagerProxy, JSMotionManagerJsExport.class);

        js.assign(singletonProxies, "MotionManager", motionManagerProxy);

        mApiAgentProxy = new ApiAgentProxy(js.context);

        js.proxyMethods(mApiAgentProxy, ApiAgentJsExport.class);

        js.assign(singletonProxies, "APIAgent", mApiAgentProxy);

        mFacebookAuthProxy = new FacebookAuthProxy(js.context);
        js.proxyMethods(mFacebookAuthProxy, FacebookAuthJsExport.class);
        js.assign(singletonProxies, "FacebookManager", mFacebookAuthProxy);

        mAppleAuthProxy = new AppleAuthProxy(js.context);
        js.proxyMethods(mAppleAuthProxy, AppleAuthJsExport.class);
        js.assign(singletonProxies, "AppleSignInManager", mAppleAuthProxy);

        mGoogleAuthProxy = new GoogleAuthProxy(js.context);
        js.proxyMethods(mGoogleAuthProxy, GoogleAuthJsExport.class);
        js.assign(singletonProxies, "GoogleSignInManager", mGoogleAuthProxy);

        mStoreManagerProxy = new StoreManagerProxy(js.context);
        js.proxyMethods(mStoreManagerProxy, StoreManagerJsExport.class);
        js.assign(singletonProxies, "StoreManager", mStoreManagerProxy);

        mTestManagerProxy = new TestManagerProxy(js.context);
        js.proxyMethods(mTestManagerProxy, TestManagerJsExport.class);
        js.assign(singletonProxies, "testManager", mTestManagerProxy);

        downloadManagerProxy = JSDownloadManager.instance.new Proxy(js.context);
        js.proxyMethods(downloadManagerProxy, JSDownloadManagerJsExport.class);
        // DownloadManager is set directly as a global of the context, not inside singletonProxies.
        js.context.property("DownloadManager", downloadManagerProxy);

        // Must init FontUtils before using it for measureText javascript calls
        FontUtils.init();

        try {
            // Files are evaluated in the order returned by listFiles, which the platform does not
            // guarantee.
            for (File jsFile : jsFiles) {
                if(jsFile.getName().contains(".DS_Store")) {
                    continue;
                }
                // The first failing file stops the loop and the method returns with mInitialized
                // still false, so a later call runs the whole sequence again.
                js.evalJSFile(jsFile.getName(), libsDir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        mInitialized = true;
    }

    /**
     * Null for an id that was never launched, was closed, or was cleared by replaceWithSurvey.
     */
    public JSObject getSurveyForId(long surveyId) {
        return activeSurveys.get(surveyId);
    }
    
    /**
     * animated is not used; every launch goes through presentSurvey.
     */
    public void launchSurveyAnimated(Context context, JSObject options, Boolean animated) {
        LogManager.log("launchSurveyAnimated is called!");
        // TODO: handle animated parameter
        long newSurveyId = currentSurveyId++;
        activeSurveys.put(newSurveyId, options);
        presentSurvey(context, newSurveyId);
    }

    /**
     * Clears all stored launch options, then starts the survey with NEW_TASK and CLEAR_TASK so the
     * activities of the existing task are removed.
     */
    public void replaceWithSurvey(final Context context, JSObject options) {
        LogManager.log("replaceWithSurvey called with object " + options);
        long newSurveyId = currentSurveyId++;
        activeSurveys.clear();
        activeSurveys.put(newSurveyId, options);

        Intent myIntent = new Intent(context, SurveyActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra("surveyId", newSurveyId);
        LogManager.log("Activity navigation > Starting an activity, id = " + newSurveyId + " inside replaceWithSurvey");
        context.startActivity(myIntent);
        // The calling activity is finished as well, so it does not come back once the new survey
        // is shown.
        if(context instanceof AppActivity) {
            LogManager.log("Activity navigation > Finishing the app activity");
            ((AppActivity)context).finish();
        }
        if (context instanceof MainActivity) {
            LogManager.log("Activity navigation > Finishing the main activity");
            ((MainActivity)context).finish();
        } else if (context instanceof  Activity) {
            Activity sourceActivity = (Activity)context;
            LogManager.log("Activity navigation > Finishing an activity of type" + sourceActivity.getClass() + " inside MainActivity.replaceSurveysWith");
            sourceActivity.finish();
        }
    }

    /**
     * start depends on this being true right after main has been evaluated.
     */
    public boolean hasSurvey() {
        return (activeSurveys.size() > 0);
    }

    /**
     * On API 33 and above without POST_NOTIFICATIONS, only the permission request is started and
     * JS is not told anything here; otherwise JS gets the current enabled state at once.
     */
    public void registerForNotifications() {
        LogManager.log("registerForNotifications");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasNotificationPermission()) {
                LogManager.log("registerForNotifications: hasNotificationPermission");
                Boolean notificationsEnabled = notificationsEnabled();
                JSNotificationCenterManager.INSTANCE.sendUINotificationsEnabledNotificationToJS(notificationsEnabled);
            } else {
                requestNotificationPermission();
            }
        } else {
            Boolean notificationsEnabled = notificationsEnabled();
            JSNotificationCenterManager.INSTANCE.sendUINotificationsEnabledNotificationToJS(notificationsEnabled);
        }
    }

    /**
     * Passes undefined user info and ignores the delivery result.
     */
    public void sendJSNotification(String identifier, String name) {
        sendJSNotification(identifier, name, js.undefined());
    }

    /**
     * The notification is cached before any checks, so it survives an uninitialized host, an
     * undefined handler or a throwing call. It leaves the cache only after a successful call, and
     * true is returned only in that case; a null identifier gets a random UUID.
     */
    public boolean sendJSNotification(String identifier, String name, JSValue userInfo) {
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
        }

        JSNotificationCenterManager.INSTANCE.addJSNotificationToPendingCache(identifier, name, userInfo);

        if(!isInitialized()) {
            return false; // It's cached inside addJSNotificationToPendingCache
        }
        try {
            JSValue handler = proxy.property("jsNotificationHandler");
            if (!handler.isUndefined()) {
                LogManager.log("JSNotification > Sending notification '" + name + "' to the JS with user info = " + userInfo.toJSON());
                js.call(handler.toFunction(), proxy, name, userInfo);
                JSNotificationCenterManager.INSTANCE.removeJSNotificationFromPendingCache(identifier);
                return true;
            } else {
                LogManager.logError("jsNotificationHandler is undefined when trying to send notification '" + name + "' to the JS.");
                return false;
            }
        } catch (JSException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * When replace is true, every stored notification is cancelled and the table emptied before
     * the new batch is added. Each JS notification is copied into a JSONObject, scheduled, and
     * stored under its identifier.
     */
    public void scheduleNotificationsReplacingPrevious(JSBaseArray<JSValue> pushNotifications, Boolean replace) {
        Context context = App.instance.getTopContext();

        DBHelper dbHelper = DBHelper.getInstance(context);
        if (replace) {
            JSONArray oldNotifications = dbHelper.getScheduledNotifications();
            for (int i=0; i<oldNotifications.length(); i++) {
                String oldId = null;
                try {
                    oldId = oldNotifications.getJSONObject(i).getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (oldId != null)
                    cancelScheduledNotificationWithId(context, oldId);
            }
            // Delete them from local storage
            dbHelper.deleteAllNotification();
        }

        String id;
        String title;
        String body;
        String category;
        String userInfo;
        Long triggerTimeGMTInMS;
        String soundName;
        JSObject notificationObj;
        try {
            JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            for (JSValue notificationJSValue : pushNotifications) {
                notificationObj = notificationJSValue.toObject();

                id = notificationObj.property("identifier").toString();
                // title and category default to an empty string through getString; the other
                // fields are converted directly.
                title = jsCoreBridge.getString(notificationObj, "title", "");
                body = notificationObj.property("alertBody").toString();
                soundName = notificationObj.property("soundName").toString();
                category = jsCoreBridge.getString(notificationObj, "category", "");
                // userInfo is stored as a JSON string; scheduledNotificationUserInfo parses it
                // back.
                userInfo = notificationObj.property("userInfo").toJSON();
                triggerTimeGMTInMS = notificationObj.property("fireDateMsGMT").toNumber().longValue();

                JSONObject notification = new JSONObject();
                try {
                    notification.put("id", id);
                    notification.put("body", body);
                    notification.put("title", title);
                    notification.put("category", category);
                    notification.put("userInfo", userInfo);
                    notification.put("triggerTimeGMTInMS", triggerTimeGMTInMS);
                    notification.put("soundName", soundName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UINotificationManager.INSTANCE.scheduleNotification(notification);

                dbHelper.addOrUpdateNotification(notification, null);
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-string entries are logged and skipped. Each string id has its scheduled alarm and
     * visible notification cancelled; the database rows are deleted in one batch at the end.
     */
    private void removeNotifications(JSBaseArray<JSValue> notifications) {
        if (notifications == null) {
            return;
        }

        Context context = App.instance.getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(context);
        List<String> notificationIdList = new ArrayList<>();
        for (int i=0; i<notifications.size(); i++) {
            JSValue jsNotificationIdentifierAsString = notifications.get(i);
            if (jsNotificationIdentifierAsString.isString()) {
                String notificationIdentifier = jsNotificationIdentifierAsString.toString();
                notificationIdList.add(notificationIdentifier);

                // Cancel scheduled notification.
                cancelScheduledNotificationWithId(context, notificationIdentifier);

                // Cancel already visible notification.
                UINotificationManager.INSTANCE.cancelVisibleNotification(context, notificationIdentifier);
            } else {
                LogManager.logError("Passed notification id inside removeNotifications which isn't a string!");
            }
        }

        // The batch delete is skipped when no valid id was given.
        if (!notificationIdList.isEmpty()) {
            try {
                String[] notificationIds = new String[(notificationIdList.size())];
                notificationIdList.toArray(notificationIds);
                dbHelper.deleteNotificationsWithIds(notificationIds);
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashlyticsManager.INSTANCE.logException(ex);
            }
        }
    }

    /**
     * Returns the name of the most recently launched survey that has not closed, or null when none
     * is open.
     */
    public String visibleSurveyName() {
        if (launchedSurveys.empty()) {
            CrashlyticsManager.INSTANCE.logMessage("visibleSurveyName returned null because there are no launched surveys.");
            return null;
        }
        return launchedSurveys.peek();
    }

    /**
     * Builds a JS array by calling the array's own push for each stored notification's parsed
     * userInfo. Any failure returns null rather than a partial array.
     */
    public JSObject scheduledNotificationUserInfo() {
        JSObject userInfoArray = null;
        try {
            userInfoArray = JSCoreBridge.getInstance().eval("new Array()").toObject();
            JSONArray scheduledNotificationsArray = SyncStore.instance.dbHelper.getScheduledNotifications();
            JSValue notificationUserInfo;
            String userInfoString;
            for(int i=0; i<scheduledNotificationsArray.length(); i++) {
                userInfoString = scheduledNotificationsArray.getJSONObject(i).getString("userInfo");
                notificationUserInfo = JSCoreBridge.getInstance().parseJSON(userInfoString);
                js.call(userInfoArray.property("push").toFunction(), userInfoArray, notificationUserInfo);
            }
        } catch (JSException | JSONException e) {
            e.printStackTrace();
            userInfoArray = null;
        }
        return userInfoArray;
    }

    /**
     * Uses the top context so JS callers need not supply one.
     */
    public void playFullscreenVideoFromURL(String videoURL, JSObject options) {
        Context context = App.instance.getTopContext();
        playFullscreenVideoFromURL(context, videoURL, options);
    }

    /**
     * The abbreviation follows daylight saving at the current time, but secondsFromGMT is the raw
     * offset without it. For New York in summer that gives the daylight abbreviation with -18000,
     * not -14400.
     */
    public JSObject getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        boolean dst = tz.inDaylightTime(Calendar.getInstance().getTime());

        JSObject jsTimeZone = new JSObject(js.context);

        try {
            jsTimeZone.property("name", tz.getID());
            jsTimeZone.property("abbreviation",
                    tz.getDisplayName(dst, TimeZone.SHORT));  // EST
            jsTimeZone.property("secondsFromGMT", tz.getRawOffset() / 1000);
        } catch (JSException e) {
            e.printStackTrace();
        }

        return jsTimeZone;
    }

    /**
     * Builds a send intent from the options and always opens a chooser, even when reading an
     * option threw.
     */
    public void sendEmail(JSObject options) {
        Context context = App.instance.getTopContext();
        JSCoreBridge js = JSCoreBridge.getInstance();

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        try {
            if(options.hasProperty("to")) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, js.toStringArray(options.property("to")).toArray(new String[0]));
            }
            if(options.hasProperty("subject")) {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, options.property("subject").toString());
            }
            if(options.hasProperty("body")) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, options.property("body").toString());
            }
            // Put after body, so formattedBody replaces the plain text; the whole text is centered
            // before conversion.
            if(options.hasProperty("formattedBody")) {
                SpannableStringBuilder formattedBody = new SpannableStringBuilder(options.property("formattedBody").toString());
                AlignmentSpan.Standard as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                formattedBody.setSpan(as, 0, formattedBody.length(), 0);
                emailIntent.putExtra(Intent.EXTRA_TEXT, SpannableStringUtils.fromInlineStyle(formattedBody));
            }
            // The database is copied to the cache first and shared through the app's content
            // provider under the copy's file name.
            if(options.hasProperty("attachDB")) {
                final Boolean shouldAttachDBFile = options.property("attachDB").toBoolean();
                if(shouldAttachDBFile) {
                    File cachedDBFile = MiscUtils.createCachedDBCopy(context);
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                            Uri.parse("content://" + context.getResources().getString(R.string.custom_content_provider_authority) +
                                    "/" + cachedDBFile.getName()));
                }
            }
        } catch (JSException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        LogManager.log("Activity navigation > Starting Intent.createChooser for sending an email inside sendEmail");
        context.startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Returns a multi-line text with device, OS, app version, the installation id and the bundle
     * id.
     */
    public String debugInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = App.instance.getPackageManager().getPackageInfo(
                    App.instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.MANUFACTURER + " " + Build.MODEL).append("\n");
        sb.append("OS version: ").append(Build.VERSION.RELEASE).append("\n");

        if (packageInfo != null) {
            sb.append("App revision: ").append(packageInfo.versionName).
                    append(" Version code: ")
                    .append(packageInfo.versionCode)
                    .append("\n");

        }
        // For installationId_, try to use the last part of the full id
        sb.append("InstallationID: ").append(PSYTIdentifiers.appInstallationId().
                substring(PSYTIdentifiers.appInstallationId().lastIndexOf(".") + 1,
                        PSYTIdentifiers.appInstallationId().length())).append("\n");
        sb.append("Bundle ID: ").append(PSYTIdentifiers.bundleId());

        return sb.toString();
    }
    /**
     * True when at least one "registered" record exists in the SyncStore.
     */
    public boolean isRegistered() {
        return SyncStore.instance.countRecordsOfType("registered") > 0;
    }

    /**
     * Writes the text to name.csv in the public Downloads folder, replacing any existing file of
     * that name, and shows a toast for success or failure.
     */
    public void presentCSVFileWithNameData(final String fileName, final String fileData) {
        final File extDownloadsDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        extDownloadsDirectory.mkdir();
        final File csvFile = new File(extDownloadsDirectory,
                fileName + ".csv");
        try {
            csvFile.createNewFile();
            // getBytes uses the platform default charset.
            byte[] fileData_byteArray = fileData.getBytes();
            try (FileOutputStream out = new FileOutputStream(csvFile)) {
                out.write(fileData_byteArray);
                out.flush();
                out.close();
            }

            Toast.makeText(App.instance, "Your data has been exported in the Downloads folder.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(App.instance, "Problem with exporting data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each inset is in dp. The top is the largest of the two status bar heights, the cutout top
     * and any saved cutout top, e.g. status bar 24 and cutout 32 give 32.
     */
    public JSObject safeMargins() {
        JSObject margins = new JSObject(js.context);
        try {
            float statusBarHeightDp = Math.max(Px.toDp(Float.valueOf(ScreenUtils.getStatusBarHeight(App.instance))).floatValue(),
                    Px.toDp(Float.valueOf(ScreenUtils.getStatusBarHeight(App.instance.getTopActivity()))).floatValue());
            Screen.Insets cutoutInsets = App.instance.getDisplayCutoutInset();
            float topInsetDp = Math.max(statusBarHeightDp, Px.toDp(Float.valueOf(cutoutInsets.getTop())).floatValue());
            Integer savedCutoutTopInPx = App.instance.preferences.getScreenCutoutInsetTopInPx();
            if (savedCutoutTopInPx != null) {
                topInsetDp = Math.max(topInsetDp, Px.toDp(Float.valueOf(savedCutoutTopInPx.intValue())).floatValue());
            }
            // Records the top inset on App so native code can use the same value the JS layout
            // got.
            App.instance.setCalculateTopInsetInDp(topInsetDp);
            // The bottom inset is the larger of the cutout bottom and the navigation bar inset.
            float bottomInsetDp = Math.max(Px.toDp(Float.valueOf(cutoutInsets.getBottom())).floatValue(),
                    Px.toDp(Float.valueOf(App.instance.getNavigationBarsInsetBottom())).floatValue());
            margins.property(LEFT, Px.toDp(Float.valueOf(cutoutInsets.getLeft())));
            margins.property(TOP, topInsetDp);
            margins.property(RIGHT, Px.toDp(Float.valueOf(cutoutInsets.getRight())));
            margins.property(BOTTOM, bottomInsetDp);
        } catch (JSException e) {
            e.printStackTrace();
        }
        return margins;
    }

    /**
     * Must follow a successful initialization, because jsGlobals is created there. main is
     * expected to launch a survey while it is evaluated, and an IllegalStateException is thrown
     * otherwise.
     */
    public void start() {
        LogManager.log("jsGlobals.require(\"./main\");");
        jsGlobals.require("./main");
        boolean hasSurvey = hasSurvey();
        LogManager.log("after jsGlobals.require(\"./main\"); hasSurvey = " + hasSurvey);
        if (!hasSurvey) {
            throw new IllegalStateException("No survey started after evaluating main");
        }
    }

    /**
     * The object JS sees as SurveyHost; the constructor passes it and JSSurveyHostJsExport to
     * proxyMethods, and the overrides mostly forward to the outer host.
     */
    private class JSSurveyHostProxy extends JSObject implements JSSurveyHostJsExport {

        public JSSurveyHostProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            jsCoreBridge.proxyMethods(this, JSSurveyHostJsExport.class);

            this.property(PLATFORM, ANDROID);
            this.property(PLATFORM_VERSION, JSSurveyHost.this.platformVersion());
            this.property(PLATFORM_BUILD_NUMBER, JSSurveyHost.this.platformBuildNumber());
            // getting the number of icon to be able to set it correctly!
            String numberOfIcon = App.instance.getPreferences().getString(ICON_BADGE_NUMBER);
            if(numberOfIcon == null) {
                numberOfIcon = "0";
            }
            int numberToSet = Integer.valueOf(numberOfIcon);
            this.property(ICON_BADGE_NUMBER, (double) numberToSet);
        }

        @Override
        public JSObject getTimeZone() {
            return JSSurveyHost.this.getTimeZone();
        }

        @Override
        public void playSoundNamed(String soundName) {
            JSSurveyHost.this.playSoundNamed(soundName);
        }

        @Override
        public void scheduleNotificationsReplacingPrevious(JSBaseArray<JSValue> notifications, Boolean replace) {
            JSSurveyHost.this.scheduleNotificationsReplacingPrevious(notifications, replace);
        }

        @Override
        public void registerSurvey(JSObject managedConfiguration) {
            JSSurveyHost.this.registerSurvey(managedConfiguration);
        }

        @Override
        public void sendEmail(JSObject options) {
            JSSurveyHost.this.sendEmail(options);
        }

        @Override
        public void registerForNotifications() {
            JSSurveyHost.this.registerForNotifications();
        }

        @Override
        public void launchSurveyAnimated(JSObject options, Boolean animated) {
            // Launches from the top activity, while launchSurvey below uses the top context and
            // passes animated as true.
            JSSurveyHost.this.launchSurveyAnimated(App.instance.getTopActivity(), options, animated);
        }

        @Override
        public void launchSurvey(JSObject options) {
            JSSurveyHost.this.launchSurveyAnimated(App.instance.getTopContext(), options, true);
        }

        @Override
        public String debugInfo() {
            return JSSurveyHost.this.debugInfo();
        }

        @Override
        public String visibleSurveyName() {
            return JSSurveyHost.this.visibleSurveyName();
        }

        @Override
        public JSObject visibleScreen() {
            return JSSurveyHost.this.visibleScreen();
        }

        @Override
        public Boolean notificationsEnabled() {
            LogManager.log("registerForNotifications: notificationsEnabled()");
            return JSSurveyHost.this.notificationsEnabled();
        }

        @Override
        public JSObject scheduledNotificationUserInfo() {
            return JSSurveyHost.this.scheduledNotificationUserInfo();
        }

        @Override
        public void removeNotifications(JSBaseArray<JSValue> notifications) {
            JSSurveyHost.this.removeNotifications(notifications);
        }

        @Override
        public void setNotificationCategories(JSBaseArray<JSValue> categories) {
            JSSurveyHost.this.setNotificationCategories(categories);
        }

        @Override
        public Object applicationInfoForKey(String key) {
            return JSSurveyHost.this.applicationInfoForKey(key);
        }

        @Override
        public void replaceWithSurvey(JSObject options) {
            JSSurveyHost.this.replaceWithSurvey(App.instance.getTopContext(), options);
        }

        @Override
        public void presentCSVFileWithNameData(String fileName, String fileData) {
            JSSurveyHost.this.presentCSVFileWithNameData(fileName, fileData);
        }

        @Override
        public void setAppearance(JSObject appearance) {
            JSSurveyHost.this.setAppearance(appearance);
        }

        @Override
        public JSObject safeMargins() {
            return JSSurveyHost.this.safeMargins();
        }

        @Override
        public void checkForProjectUpdate() {
            JSSurveyHost.this.checkForProjectUpdate();
        }

        @Override
        public void applyProjectUpdateIfAvailable() {
            JSSurveyHost.this.applyProjectUpdateIfAvailable();
        }

        @Override
        public void playFullscreenVideoFromURL(String videoURL, JSObject options) {
            JSSurveyHost.this.playFullscreenVideoFromURL(videoURL, options);
        }

        @Override
        @Deprecated
        public void fetchCompanyInsights() {
            JSSurveyHost.this.fetchCompanyInsights();
        }

        @Override
        public JSObject preferredLanguages() {
            return JSSurveyHost.this.preferredLanguages();
        }

        @Override
        public String urlForBundleFile(String relativeFilePath) {
            return JSSurveyHost.this.urlForBundleFile(relativeFilePath);
        }

        @Override
        @Deprecated
        public void takePictureWithOptionsAndCallback(JSObject options, JSValue callback) {
            JSSurveyHost.this.takePictureWithOptionsAndCallback(options, callback);
        }

        @Override
        @Deprecated
        public void scanQRCodeWithTitleAndCallback(String title, JSValue callback) {
            JSSurveyHost.this.scanQRCodeWithTitleAndCallback(title, callback);
        }

        @Override
        @Deprecated
        public void launchTimePicker(String time, JSValue callback) {
            JSSurveyHost.this.launchTimePicker(time, callback);
        }

        @Override
        public void launchAddonWithOptionsAndJSDelegate(String addon, JSObject options, JSObject addOnDelegate) {
            JSSurveyHost.this.launchAddonWithOptionsAndJSDelegate(addon, options, addOnDelegate);
        }

        @Override
        public void closeCurrentAddon() {
            JSSurveyHost.this.closeCurrentAddon();
        }

        @Override
        public void openPopup(JSObject jsObject) {
            JSSurveyHost.this.openPopup(jsObject);
        }

        @Override
        public void createAudioPlayerWithJSV(JSObject audioPlayerJSV) {
            JSSurveyHost.this.createAudioPlayerWithJSV(audioPlayerJSV);
        }

        @Override
        public JSObject animate(JSFunction animationsBlock, JSObject parameters) {
            return JSSurveyHost.this.animate(animationsBlock, parameters);
        }

        @Override
        public void stopAnimation(JSObject animationWrapper) {
            // Only wrappers produced by animate can be stopped; any other object is logged as JSON
            // and ignored.
            if (animationWrapper instanceof AnimationManager.AnimationWrapper) {
                JSSurveyHost.this.stopAnimation((AnimationManager.AnimationWrapper) animationWrapper);
            } else {
                String animationJSON = null;
                try {
                    animationJSON = animationWrapper != null? animationWrapper.toJSON(): null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogManager.logError("stopAnimation is called, but the passed animation isn't an instance of AnimationWrapper, animationJSON = " + animationJSON);
            }
        }

        @Override
        public void shareBasic(JSObject options) {
            JSSurveyHost.this.shareBasic(options);
        }

        @Override
        public void shareScreenshot(JSObject options) {
            JSSurveyHost.this.shareScreenshot(options);
        }

        @Override
        public void shareDrawing(JSObject options) {
            JSSurveyHost.this.shareDrawing(options);
        }

        @Override
        public JSBitmap loadImage(String imageName) {
            return JSSurveyHost.this.loadImage(imageName);
        }

        @Override
        public Boolean imageExists(String imageName) {
            return JSSurveyHost.this.imageExists(imageName);
        }

        @Override
        public void openOSSettings(String section) {
            JSSurveyHost.this.openOSSettings(section);
        }

        /**
         * Calls the callback at once with true; no system prompt is shown.
         */
        @Override
        public void requestTrackingInformation(JSValue callback) {
            final JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            jsCoreBridge.call(callback.toFunction(), true);
        }

        @Override
        public void setUserTrackingIdentity(String deviceIdentifier, JSObject additionalInfo) {
            LogManager.log("AppEventsJS -> setUserTrackingIdentity identifier = " + deviceIdentifier + ", additionalInfo = " + additionalInfo.toJSON());
            JSSurveyHost.this.setUserTrackingIdentity(deviceIdentifier, additionalInfo);
        }

        @Override
        public void trackEvent(String eventName, JSObject extraData) {
            LogManager.log("AppEventsJS -> trackEvent name = " + eventName + ", params = " + extraData.toJSON());
            final Context context = App.instance.getApplicationContext();
            JSSurveyHost.this.trackEvent(context, eventName, extraData);
        }

        @Override
        public JSValue currentAttributionData() {
            return JSSurveyHost.this.currentAttributionData();
        }

        @Override
        public String attributionId() {
            return JSSurveyHost.this.attributionId();
        }

        @Override
        public void requestRating() {
            JSSurveyHost.this.requestRating();
        }

        @Override
        public <T extends JSValue> void setBundleProperty(String key, T value) {
            JSSurveyHost.this.setBundleProperty(key, value);
        }

        @Override
        public JSValue getBundleProperty(String key) {
            return JSSurveyHost.this.getBundleProperty( key);
        }

        @Override
        public void removeBundleProperty(String key) {
            JSSurveyHost.this.removeBundleProperty(key);
        }

        @Override
        public void removeAllBundleProperties() {
            JSSurveyHost.this.removeAllBundleProperties();
        }

        @Override
        public Boolean canOpenURL(String url) {
            return JSSurveyHost.this.canOpenURL(url);
        }

        @Override
        public void openURL(String url) {
            JSSurveyHost.this.openURL(url);
        }

        @Override
        public JSArray availableLocalisations() {
            return JSSurveyHost.this.availableLocalisations();
        }

        @Override
        public JSValue stringsForLocale(String locale) {
            return JSSurveyHost.this.stringsForLocale(locale);
        }

        @Override
        public Boolean isDebug() {
            return JSSurveyHost.this.isDebug();
        }

        /**
         * Lowercases the digest so JS always receives lowercase letters.
         */
        @Override
        public String sha256(String value) {
            return CryptoUtils.sha256(value).toLowerCase();
        }

        @Override
        public JSObject measureTextWithFont(String inputString, String fontString, JSValue options) {
            return JSSurveyHost.this.measureTextWithFont(inputString, fontString, options);
        }

        @Override
        public JSObject appConfig() {
            return JSSurveyHost.this.appConfig();
        }

        /**
         * "CompactDatePickers" is the only feature reported as supported; every other name logs an
         * error and returns false.
         */
        @Override
        public Boolean isFeatureSupported(JSValue feature) {
            if (feature.toString().equals("CompactDatePickers")) {
                return true;
            }
            LogManager.logError("Can't detect if a feature is supported or not, please check that!");
            return false;
        }

        @Override
        public Boolean isInBackground() {
            // Inverts the App foreground flag.
            return !App.instance.getAppIsForegrounded();
        }

    }

    /**
     * When the insights arrive, the old insights records are deleted and the new one saved inside
     * one transaction, so only one insights record is kept.
     */
    public void fetchCompanyInsights() {
        ApiHelper.instance.fetchInsights(new ApiHelper.CompanyInsightsResponseHandler() {
            @Override
            public void onInsightsFetched(String rawInsights) {
                SyncStore.instance.beginTransaction();
                SyncStore.instance.deleteRecordsOfType("insights");
                SyncStore.instance.saveRecordOfTypeSyncableWithData("insights", false, rawInsights);
                SyncStore.instance.endTransaction();
            }
        });
    }

    /**
     * Returns a one-element array holding the current configuration locale as a BCP 47 tag, such
     * as "en-GB".
     */
    public JSArray<String> preferredLanguages() {
        JSArray<String> preferredLanguages = new JSArray<>(JSCoreBridge.getInstance().context, String.class);
        preferredLanguages.add(toBcp47Language(App.instance.getResources().getConfiguration().locale));
        return preferredLanguages;
    }

    public JSArray<String> availableLocalisations() {
        return LocalizationManager.INSTANCE.availableLocalisations();
    }

    public JSValue stringsForLocale(final String locale) {
        return LocalizationManager.INSTANCE.stringsForLocale(js, locale);
    }

    private String toBcp47Language(final Locale locale) {
        return locale.toLanguageTag();
    }

    /**
     * hour, minute and callback must be set before show; they seed the dialog and receive the
     * result.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        public int hour;
        public int minute;
        public JSValue callback;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
            final JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            final JSFunction jsCallback = callback.toFunction();
            // The result is formatted as hour without padding and two-digit minutes, so 9 and 5
            // become "9:05".
            jsCoreBridge.call(jsCallback, String.format(Locale.getDefault(),"%d:%02d", hourOfDay, minuteOfHour));
        }
    }

    /**
     * accentColor has no default, while navigationBarColor falls back to the new accent color. The
     * other colors keep their current Theme values when missing, and the fonts are read directly.
     */
    public void setAppearance(JSObject options) {
        JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
        Theme.sAccentColor = MiscUtils.colorFromString(options.property("accentColor").toString());
        Theme.sNavigationBarColor = jsCoreBridge.getColor(options, "navigationBarColor", Theme.sAccentColor);
        Theme.sOptionRowColor = jsCoreBridge.getColor(options, "optionRowColor", Theme.sOptionRowColor);
        Theme.sTextColor = jsCoreBridge.getColor(options, "textColor", Theme.sTextColor);
        Theme.sTextDetailColor = jsCoreBridge.getColor(options, "textDetailColor", Theme.sTextDetailColor);
        Theme.sTextHighlightColor = jsCoreBridge.getColor(options, "textHighlightColor", Theme.sTextHighlightColor);
        Theme.sLinkColor = jsCoreBridge.getColor(options, "linkColor", Theme.sLinkColor);
        Theme.sFadedColor = jsCoreBridge.getColor(options, "fadedColor", Theme.sFadedColor);
        Theme.sRegularFont = options.property("regularFont").toString();
        Theme.sBoldFont = options.property("boldFont").toString();
        Theme.sItalicFont = options.property("italicFont").toString();
        Theme.sBoldItalicFont = options.property("boldItalicFont").toString();
    }

    /**
     * Expects "HH:mm": "07:30" opens the picker at 7 and 30; a string without ':' makes time[1]
     * throw.
     */
    public void launchTimePicker(String timestamp, JSValue callback) {
        Activity activity = getTopActivity();
        // "HH:mm"
        String[] time = timestamp.split(":");

        JSSurveyHost.TimePickerFragment timePicker = new JSSurveyHost.TimePickerFragment();
        timePicker.callback = callback;
        timePicker.hour = Integer.parseInt(time[0], 10);
        timePicker.minute = Integer.parseInt(time[1], 10);
        timePicker.show(activity.getFragmentManager(),"TimePicker");
    }

    /**
     * The JS value must describe a popup section, and the top activity must be a SurveyActivity;
     * the popup is shown on its top screen fragment.
     */
    private void openPopup(JSObject JSValue) {
        Activity activity = getTopActivity();
        Screen fragment = visibleScreenFragment();
        PopupSection popup = (PopupSection) SectionsFactory.sectionForJSValue(activity, fragment, fragment.mJsScreen, JSValue);
        fragment.showPopup(popup);
    }

    /**
     * The player is built with the application context, and no reference to it is kept here.
     */
    public void createAudioPlayerWithJSV(final JSObject JSValue) {
        Context context = App.instance;
        AudioPlayer player = new AudioPlayer(context, JSValue);
    }

    /**
     * The wrapper returned here is what stopAnimation later expects.
     */
    public AnimationManager.AnimationWrapper animate(JSFunction animationsBlock, JSObject parameters) {
        return AnimationManager.INSTANCE.animate(JSCoreBridge.getInstance(), animationsBlock, parameters);
    }

    public void stopAnimation(final AnimationManager.AnimationWrapper animator) {
        if (animator != null) {
            animator.stopAnimation();
        }
    }


    /**
     * An empty conversion map gives JS a plain JSValue instead of an empty object.
     */
    public JSValue currentAttributionData() {
        final Map<String, Object> conversionData = AppsFlyerManager.INSTANCE.getConversionData();
        if (conversionData.isEmpty()) {
            return new JSValue(JSCoreBridge.getInstance().context);
        }
        return new JSObject(JSCoreBridge.getInstance().context, conversionData);
    }

    /**
     * Does nothing without a top activity. url wins over text when both are present, and title
     * only sets the chooser title.
     */
    public void shareBasic(final JSObject params) {
        final Activity activity = App.instance.getTopActivity();
        if (activity == null) {
            return;
        }
        final ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
        builder.setType("text/plain");
        if (params.hasProperty("title")) {
            builder.setChooserTitle(params.property("title").toString());
        }
        if (params.hasProperty("url")) {
            final String url = params.property("url").toString();
            builder.setText(url);
        } else if (params.hasProperty("text")) {
            final String text = params.property("text").toString();
            builder.setText(text);
        }
        builder.startChooser();
    }
    
    /**
     * Both the load and the callback run on a background thread.
     */
    public void loadImageAsync(final String resourceName, final ValueCallback<JSBitmap> callback) {
        AppExecutors.INSTANCE.executeOnBackgroundThread(() -> {
            final JSBitmap bitmap = loadImage(resourceName);
            if (callback != null) {
                callback.onValue(bitmap);
            }
        });
    }

    /**
     * Carries the bitmap's density and resource name into the JSBitmap.
     */
    public JSBitmap loadImage(final String resourceName) {
        final Pair<Bitmap, BitmapManager.BitmapDensity> bitmapAsset = BitmapManager.INSTANCE.getBitmap(App.instance.getApplicationContext(), resourceName);
        return JSBitmap.fromBitmap(js.context, bitmapAsset.getFirst(), bitmapAsset.getSecond(), resourceName);
    }

    /**
     * Missing images are logged as errors as well as returning false.
     */
    public Boolean imageExists(final String imageName) {
        if (MiscUtils.getFullPathOfLocalDrawable(imageName) == null) {
            LogManager.logError("Image with path " + imageName + " doesn't exist");
            return false;
        } else {
            return true;
        }
    }



    /**
     * null or "main" opens the app details page; "notifications" opens the app notification page
     * on API 26 and above and app details below that. "device" opens system settings, and unknown
     * pages fall back to app details.
     */
    public void openOSSettings(String page) {
        String packageName = getTopActivity().getPackageName();
        Intent intent;

        if (page == null || page.equals("main")) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
        } else {
            if (page.equals("notifications")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                }
            } else if (page.equals("device")) {
                intent = new Intent(Settings.ACTION_SETTINGS);
            } else {
                LogManager.log("Unknown destination: " + page);
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
            }
        }

        getTopActivity().startActivity(intent);
    }

    //region AppEventsManagerJsExport methods
    public void setUserTrackingIdentity(final String deviceIdentifier, final JSObject additionalInfo) {
        // Passes the bridge so the manager can work with the JS info object.
        AppEventManager.INSTANCE.setUserTrackingIdentity(deviceIdentifier, additionalInfo, JSCoreBridge.getInstance());
    }

    public void trackEvent(final Context context, final String eventTag, final JSObject extraData) {
        // The JS parameters are converted to a Java map before logging.
        final Map<String, Object> extraDataMap = JsonParser.INSTANCE.jsObjectToMap(extraData);
        AppEventManager.INSTANCE.logEvent(context, eventTag, extraDataMap);
    }

    public String attributionId() {
        return AppsFlyerManager.INSTANCE.getAppsFlyerID(App.instance.getApplicationContext());
    }

    /**
     * Does nothing when there is no top activity.
     */
    public void requestRating() {
        final Activity activity = getTopActivity();
        if (activity == null) {
            return;
        }

        AppReviewManager.INSTANCE.startFlow(activity);
    }
    //endregion


    //region Bundle properties Store

    public String getFullBundleKey(String key) {
        // Value keys and type keys share the prefix "uk.co.norbenex.bundleProperty", and
        // removeAllBundleProperties relies on that to clear both.
        return "uk.co.norbenex.bundleProperty."+ key;
    }

    /**
     * Type tags live under a separate prefix so that a value and its tag can be removed
     * independently.
     */
    public String getFullMetaBundleKey(String key) {
        return "uk.co.norbenex.bundlePropertyMeta."+ key;
    }

    /**
     * Numbers are stored as doubles under TYPE_DOUBLE, so 3 comes back as the JS number 3. Null
     * and undefined match no branch: nothing is written and any older value for the key stays.
     */
    public void setBundleProperty(String key, final JSValue value) {
        LogManager.log("setBundleProperty called for key = " + key);
        final String fullKey = getFullBundleKey(key);
        final String metaKey = getFullMetaBundleKey(key);
        final SecurePreferences preferences = App.instance.getPreferences();
        if (value.isBoolean()) {
            preferences.putBoolean(fullKey, value.toBoolean());
            preferences.putInt(metaKey, TYPE_BOOLEAN);
        } else if (value.isNumber()) {
            preferences.putDouble(fullKey, value.toNumber());
            preferences.putInt(metaKey, TYPE_DOUBLE);
        } else if (value.isString()) {
            preferences.putString(fullKey, value.toString());
            preferences.putInt(metaKey, TYPE_STRING);
        } else if (value.isObject()) {
            preferences.putJSValue(fullKey, value);
            preferences.putInt(metaKey, TYPE_OBJECT);
        } else {
            LogManager.logError("Can't setBundleProperty of key = " + key + " and value of type:" + value.getClass());
        }
    }
    
    /**
     * The type tag is read first; without one, for a key never set or removed, null is returned
     * before the value is read.
     */
    public JSValue getBundleProperty(String key) {
        LogManager.log("getBundleProperty called for key = " + key);
        final String fullKey = getFullBundleKey(key);
        final String metaKey = getFullMetaBundleKey(key);
        final SecurePreferences preferences = App.instance.getPreferences();
        final Integer type = preferences.getInteger(metaKey);
        if (type == null) {
            return null;
        }

        if (type.equals(TYPE_BOOLEAN)) {
            return new JSValue(JSCoreBridge.getInstance().context, preferences.getBoolean(fullKey));
        } else if (type.equals(TYPE_DOUBLE)) {
            return new JSValue(JSCoreBridge.getInstance().context, preferences.getDouble(fullKey));
        } else if (type.equals(TYPE_STRING)) {
            return new JSValue(JSCoreBridge.getInstance().context, preferences.getString(fullKey));
        } else if (type.equals(TYPE_OBJECT)) {
            return new JSValue(JSCoreBridge.getInstance().context, preferences.getJSValue(fullKey));
        } else {
            LogManager.logError("Can't getBundleProperty of key = " + key);
            return null;
        }
    }

    /**
     * Removes the value and its type tag; exceptions are printed and ignored.
     */
    public void removeBundleProperty(String key){
        try {
            final String fullKey = getFullBundleKey(key);
            final String metaKey = getFullMetaBundleKey(key);
            final SecurePreferences preferences = App.instance.getPreferences();
            preferences.remove(fullKey);
            preferences.remove(metaKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllBundleProperties() {
        try {
            final SecurePreferences preferences = App.instance.getPreferences();
            // The prefix has no trailing dot, so it matches both value keys like
            // "uk.co.norbenex.bundleProperty.x" and type keys like "uk.co.norbenex.bundlePropertyMeta.x".
            // One call therefore clears values and their type tags together.
            preferences.removeAllStartWith("uk.co.norbenex.bundleProperty");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Notification category Store
    public void setNotificationCategories(final JSBaseArray<JSValue> categories) {
        // Null entries are skipped; each category is stored under its identifier property.
        final SecurePreferences preferences = App.instance.getPreferences();
        JSObject item;
        for (final JSValue category: categories) {
            if (category == null) {
                continue;
            }
            item = category.toObject();
            preferences.putNotificationCategory(item.property("identifier").toString(), item);
        }
    }

    /**
     * Requires both the system notification toggle and, on API 33 and above, the runtime
     * permission.
     */
    private Boolean notificationsEnabled() {
        final Boolean enabled = NotificationManagerCompat.from(App.instance).areNotificationsEnabled()
                && hasNotificationPermission();

        return enabled;
    }

    /**
     * Below API 33 no runtime permission exists, so this returns true.
     */
    private Boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.POST_NOTIFICATIONS);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The request is delegated to PermissionDelegateActivity, and its outcome is not reported back
     * here.
     */
    private void requestNotificationPermission() {
        LogManager.log("registerForNotifications: requestNotificationPermission");
        final Activity topActivity = getTopActivity();
        topActivity.getPackageName();
        LogManager.log("registerForNotifications: requestPermissions");
        Intent intent = PermissionDelegateActivity.getStartIntent(topActivity, Manifest.permission.POST_NOTIFICATIONS);
        getTopActivity().startActivity(intent);
    }

    /**
     * Null when the top activity is not a SurveyActivity; otherwise returns that activity's
     * mTopScreen.
     */
    private Screen visibleScreenFragment() {
        Activity topActivity = getTopActivity();
        if (!(topActivity instanceof SurveyActivity)) {
            LogManager.logError("There's no survey activity to get to top screen");
            return null;
        }

        SurveyActivity surveyActivity = (SurveyActivity) topActivity;
        Screen screenFragment = surveyActivity.mTopScreen;
        return screenFragment;
    }

    /**
     * Returns the JS object of the top screen, or null when there is no survey on top.
     */
    private JSObject visibleScreen() {
        Screen screenFragment = visibleScreenFragment();
        if (screenFragment == null) {
            return null;
        }
        return screenFragment.mJsScreen;
    }

    public String getTopScreenName() {
        Screen screenFragment = visibleScreenFragment();
        if (screenFragment == null) {
            return null;
        }
        return screenFragment.mScreenName;
    }

    //endregion

    public void playSoundNamed(String soundName) { }

    public void registerSurvey(JSObject managedConfiguration) { }

    public void scanQRCodeWithTitleAndCallback(String title, JSValue callback) { }

    public void shareDrawing(JSObject options) { }

    public void shareScreenshot(JSObject options) { }

    public void takePictureWithOptionsAndCallback(JSObject options, JSValue callback) { }
}
