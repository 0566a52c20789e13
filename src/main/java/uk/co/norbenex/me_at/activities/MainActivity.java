/*
 * Runs the app's entry screen. It checks the local database first and opens DBErrorActivity
 * instead of doing any setup if the database is unusable. Otherwise it counts launches, connects
 * the store, registers itself on App, copies the script bundle and starts the JavaScript survey
 * host. It then sends incoming deep links and notification taps to the JS side. Host start and
 * first-intent handling are posted to the decor view so they run after onCreate returns, with the
 * host started before the intent is read, because intent handling needs JSSurveyHost.instance and
 * the bridge context.
 */
package uk.co.norbenex.me_at.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppReviewManager;
import uk.co.norbenex.me_at.audio.AudioPlayerService;
import uk.co.norbenex.me_at.auth.facebook.FacebookAuthManager;
import uk.co.norbenex.me_at.auth.google.GoogleAuthManager;
import uk.co.norbenex.me_at.database.DBHelper;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.AppBundleManager;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.JSNotificationCenterManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.managers.UINotificationManager;
import uk.co.norbenex.me_at.store.StoreManager;
import uk.co.norbenex.me_at.utils.FileUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

/**
 * Single screen that owns host start-up; App holds a reference to it from onCreate until
 * onDestroy.
 */
public class MainActivity extends AppCompatActivity {
    // value is true if activity was started by notification interaction
    boolean mIsNotificationIntent = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both a thrown Error from getInstance and a broken flag land in the same catch, so either
        // one routes to DBErrorActivity. The return skips all later setup, so App never records
        // this activity and no host is started.
        try {
            DBHelper dbHelper = DBHelper.getInstance(this);

            if (dbHelper.isBroken) {
                throw (new Error("DB Instance is broken"));
            }
        } catch (Error e) {
            Intent dbBrokenActivityIntent = new Intent(this, DBErrorActivity.class);
            startActivity(dbBrokenActivityIntent);

            return;
        }

        AppReviewManager.INSTANCE.initializeFlow(App.instance);

        final Intent intent = getIntent();

        // A notification launch is one that carries an "id" extra or an audio player flag;
        // initJSSurveyHost uses this to keep an already running host instead of rebuilding it.
        if (intent != null) {
            boolean isAudioPlayerNotification = intent.getBooleanExtra("audioPlayerNotification", false);
            mIsNotificationIntent = intent.getStringExtra("id") != null || isAudioPlayerNotification;
        }

        // Read once here, before this activity starts the host, so it tells whether a host
        // survived from an earlier activity in the same process. Only a fresh start counts as a
        // launch; a re-created activity does not raise the run count.
        boolean isSurveyHostStarted = App.instance.isSurveyHostStarted();

        if (!isSurveyHostStarted) {
            App.instance.preferences.incrementAppRunCount();
        }

        // The logged count is the value after any increment above.
        String mainActivityOnCreateStatement = "Activity lifecycle >  ➕ MainActivity.onCreate at " + new Date() + ", launch count = " + App.instance.preferences.getAppRunCount();

        LogManager.log(mainActivityOnCreateStatement);
        CrashlyticsManager.INSTANCE.logMessage(mainActivityOnCreateStatement);

        StoreManager.INSTANCE.connect(getApplicationContext(), App.instance.getAppCoroutineScope(), null);

        App.instance.setMainActivity(this);

        setContentView(R.layout.activity_main);

        // Called before the posted runnable is queued, so the bundle copy is requested ahead of
        // the host loading libraries from FileUtils.libsDirectory.
        AppBundleManager.INSTANCE.copyBundleFromAssetsToInternalStorage(this);

        App.instance.logPropertiesToCrashlytics(this);

        // Audio services are stopped only on a fresh start, so playback from a surviving host
        // keeps going when the activity is re-created.
        if (!isSurveyHostStarted) {
            AudioPlayerService.stopAllAudioPlayerServices();
        }

        ScreenUtils.makeStatusBarTransparent(getWindow());

        // Posting delays host start and intent handling until the view's message queue runs, after
        // onCreate returns. The order inside matters: the host must exist before
        // handleNotificationInteraction reads JSSurveyHost.instance and JSCoreBridge's context.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                initJSSurveyHost();
                handleIntentWhenCreatingActivity(intent);
            }
        });
    }

    /**
     * A reused activity only handles notification extras here; deep-link data is not read again
     * and the host is not restarted.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        LogManager.log("Activity lifecycle >  ➕ MainActivity.onNewIntent is called");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  ➕ MainActivity.onNewIntent is called");

        handleNotificationInteraction(this, newIntent);
    }

    /**
     * For a URI with path "/survey" and query "?a=1&b=2", routeName is "/survey" and the map is
     * {a=1, b=2}. Each name appears once in the names set and getQueryParameter returns its first
     * value, so a repeated key keeps its first value.
     */
    private void handleIntentWhenCreatingActivity(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Uri data = intent.getData();

            LogManager.log("DeepLink > handleIntent is called, action = " + action + ", data = " + data);

            if (data != null) {
                String routeName = data.getPath();
                Map<String, String> queryParameters = new HashMap<String, String>();

                for (String key : data.getQueryParameterNames()) {
                    String ext = data.getQueryParameter(key);
                    queryParameters.put(key, ext);
                }

                CrashlyticsManager.INSTANCE.logMessage("Delivering deep link data to js: " + data + ", It's captured by the MainActivity.");

                JSNotificationCenterManager.INSTANCE.sendAppOpenedFromDeepLinkNotification(routeName, queryParameters);
            }

            // Notification extras are handled whether or not the intent carried deep-link data.
            handleNotificationInteraction(this, intent);
        } else {
            LogManager.log("DeepLink > handleIntent is called but intent is null!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogManager.log("Activity lifecycle >  \uD83D\uDC80 MainActivity.onDestroy");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  \uD83D\uDC80 MainActivity.onDestroy");

        App.instance.setMainActivity(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first; the Google path runs only for
        // its own request code.
        FacebookAuthManager.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // request code of the Google sign-in flow
        if(requestCode == GoogleAuthManager.RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleAuthManager.INSTANCE.handleSignInResult(task);
        }
    }

    /**
     * There are three cases. First, a notification launch with a running host returns at once and
     * keeps the existing JS context, and this also skips the empty-content toast. Second, a
     * running host with any other launch is torn down: timeouts are cleared, garbage is collected,
     * a new context and a new JSSurveyHost are made, and then it is started. Third, with no
     * running host, the existing JSSurveyHost.instance is loaded and started.
     */
    private void initJSSurveyHost() {
        boolean isSurveyHostStarted = App.instance.isSurveyHostStarted();

        LogManager.log("initJSSurveyHost is called");

        if (mIsNotificationIntent && isSurveyHostStarted) {
            return;
        } else {
            if (isSurveyHostStarted) {
                JSCoreBridge.getInstance().clearTimeoutCallbacks();
                JSCoreBridge.getInstance().garbageCollect();
                JSCoreBridge.getInstance().createNewContext();
                JSSurveyHost.instance = new JSSurveyHost();
            }

            // If loading or starting throws, the started flag stays false. The next creation is
            // then treated as a fresh launch again, with a run-count increment and audio stop, and
            // the toast check below still runs.
            try {
                LogManager.log("sHost.initWithScripts(new File(FileUtils.libsDirectory));");

                JSSurveyHost.instance.initializeAndLoadBundledLibs(new File(FileUtils.libsDirectory));

                LogManager.log("sHost.start()");

                JSSurveyHost.instance.start();

                CrashlyticsManager.INSTANCE.logMessage("JSSurveyHost started successfully!");

                App.instance.setSurveyHostStarted(true);

                LogManager.log("after sHost.start()");
            } catch (Exception ex) {
                ex.printStackTrace();

                CrashlyticsManager.INSTANCE.logMessage("Failed to start SurveyHost!");
                CrashlyticsManager.INSTANCE.logException(ex);
            }
        }

        if (!JSSurveyHost.instance.hasSurvey()) {
            Toast.makeText(this, "No available content to show!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the payload in the bridge's current context, which is why it must run after
     * initJSSurveyHost replaces that context. "identifier" is always set, even when the extra is
     * absent. "category" and "action" are set only when present.
     */
    private void handleNotificationInteraction(Context context, Intent intent) {
        LogManager.log("Notification > MainActivity.handleNotificationInteraction is called!");

        String notificationIdentifier = intent.getStringExtra("id");
        String category = intent.getStringExtra("category");
        String action = intent.getStringExtra("action");
        boolean isTappedOnActionButton = intent.getBooleanExtra("tappedOnActionButton", false);
        boolean isNotificationDismissedByUser = intent.getBooleanExtra("notificationDismissedByUser", false);
        boolean isNotificationShouldOpenTheApp = intent.getBooleanExtra("notificationShouldOpenTheApp", false);
        boolean isTappedOnNotificationItself = intent.getBooleanExtra("tappedOnNotificationItself", false);
        boolean isAudioPlayerNotification = intent.getBooleanExtra("audioPlayerNotification", false);

        JSObject jsObjectPendingJsNotificationInfo = new JSObject(JSCoreBridge.getInstance().context);
        jsObjectPendingJsNotificationInfo.property("identifier", notificationIdentifier);

        if (category != null) {
            jsObjectPendingJsNotificationInfo.property("category", category);
        }

        if (action != null) {
            jsObjectPendingJsNotificationInfo.property("action", action);
        }

        jsObjectPendingJsNotificationInfo.property("dismissed", isNotificationDismissedByUser);
        jsObjectPendingJsNotificationInfo.property("openedApp", isNotificationShouldOpenTheApp);

        // A tap on an action button removes the notification from view using the same identifier.
        if (isTappedOnActionButton) {
            UINotificationManager.INSTANCE.cancelVisibleNotification(context, notificationIdentifier);
        }

        // Audio player notifications never reach the JS side; the early return below skips every
        // survey notification path.
        if (isAudioPlayerNotification) {
            if (isTappedOnNotificationItself || isNotificationShouldOpenTheApp) {
                AudioPlayerActivity.Companion companion = AudioPlayerActivity.Companion;
                boolean isLastInstanceOfAudioPlayerActivityNotDestroyed = companion.isLastInstanceOfAudioPlayerActivityNotDestroyed();

                // The audio screen is brought forward and this activity finished only when the
                // last audio activity instance is still alive. Otherwise MainActivity stays open
                // as the visible screen.
                if (isLastInstanceOfAudioPlayerActivityNotDestroyed) {
                    Intent notificationAudioPlayerActivity = new Intent(context, AudioPlayerActivity.class);

                    notificationAudioPlayerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(notificationAudioPlayerActivity);
                    finish();
                }
            }

            return;
        }

        // Dismissals and other interactions that neither tap the notification nor open the app
        // send nothing to JS.
        if (isTappedOnNotificationItself || isNotificationShouldOpenTheApp) {
            Activity topActivity = JSSurveyHost.instance.getTopActivity();

            // With a SurveyActivity on top, that activity is reordered to the front, both
            // notifications are sent, and this activity finishes so the survey stays visible.
            if (topActivity instanceof SurveyActivity) {
                Intent modalNotificationActivity = new Intent(context, topActivity.getClass());

                modalNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(modalNotificationActivity);
                JSSurveyHost.instance.sendJSNotification(null, "AlertReceivedNotification", jsObjectPendingJsNotificationInfo);
                JSSurveyHost.instance.sendJSNotification(null, "DidLaunchFromNotification", jsObjectPendingJsNotificationInfo);
                finish();
            } else {
                // With survey activities open but none on top, both notifications are sent now.
                // With an empty stack, the payload is only stored on the host's pending field.
                if (!JSSurveyHost.instance.isSurveyActivitiesStackEmpty()) {
                    JSSurveyHost.instance.sendJSNotification(null, "AlertReceivedNotification", jsObjectPendingJsNotificationInfo);
                    JSSurveyHost.instance.sendJSNotification(null, "DidLaunchFromNotification", jsObjectPendingJsNotificationInfo);
                } else {
                    JSSurveyHost.instance.mJSObjectPendingJsNotificationInfo = jsObjectPendingJsNotificationInfo;
                }
            }
        }
    }
}
