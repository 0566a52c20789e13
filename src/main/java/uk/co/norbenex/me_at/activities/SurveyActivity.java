/*
 * Hosts one survey, a JavaScript object found by the "surveyId" intent extra, and shows its
 * screens one at a time as fragments in a single container. onCreate checks that the JS host is
 * ready, looks up the survey and installs a SurveyProxy so script can call advance, dismiss,
 * presentingSurvey and seenScreens on this activity, then shows the first screen. Lifecycle
 * callbacks pass the survey's appear, disappear and cleanup calls to the JS survey, but only once
 * initialization has succeeded. advanceScreen and replaceScreen push screens onto the fragment
 * back stack, and onBackPressed pops them, keeping mTopScreen in step. Window inset listeners pad
 * the container for the keyboard and record cutout and navigation bar sizes in App.
 */
package uk.co.norbenex.me_at.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.auth.facebook.FacebookAuthManager;
import uk.co.norbenex.me_at.auth.google.GoogleAuthManager;
import uk.co.norbenex.me_at.custom.CustomAppCompatActivity;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.fragments.TabBarScreen;
import uk.co.norbenex.me_at.interfaces.NativeNavigationHandler;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.JSNotificationCenterManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.sections.CameraPreviewSection;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.sections.PopupDialogFragment;
import uk.co.norbenex.me_at.sections.PopupSection;
import uk.co.norbenex.me_at.store.StoreManager;
import uk.co.norbenex.me_at.store.StoreManagerProxy;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

/**
 * Navigation calls from screens arrive through the NativeNavigationHandler methods
 * advance(JSObject) and replaceScreen.
 */
public class SurveyActivity extends CustomAppCompatActivity implements NativeNavigationHandler {

    /**
     * Created in configureSurvey and set as the JS survey's proxy; set to null in onDestroy.
     */
    private SurveyProxy mSurveyProxy;
    /**
     * True only after the JS host was ready and configureSurvey succeeded; onResume, onPause and
     * onDestroy skip their JS calls while it is false.
     */
    private boolean mInitialized;
    /**
     * Read from the intent, -1 when the extra is absent; dismiss() finishes the activity only when
     * this is non-zero.
     */
    public long mSurveyId;
    /**
     * String form of the JS survey's "name" property; onBackPressed compares it against three
     * fixed names.
     */
    public String mSurveyName;
    /**
     * The screen most recently committed to the container; null until the first advanceScreen, and
     * its being null is what marks a screen as the first.
     */
    public Screen mTopScreen = null;
    /**
     * Set to the chosen screen's name before that screen's transaction is committed.
     */
    public String mUpcomingScreenName;
    public JSObject mJsSurvey;
    /**
     * Insertion order is kept, so seenScreens() hands script the screens in the order they were
     * put in.
     */
    public Map<String, JSObject> mSeenScreens = new LinkedHashMap<>();
    private CameraPreviewSection mCameraPreviewSection;

    /**
     * Closes the camera of any previous section before replacing it, so only the newest section
     * keeps its camera open through this activity; passing null closes the current one and clears
     * the field.
     */
    public void setCameraPreviewSection(CameraPreviewSection cameraPreviewSection) {
        if (mCameraPreviewSection != null) {
            mCameraPreviewSection.closeCamera();
        }
        mCameraPreviewSection = cameraPreviewSection;
    }

    /**
     * Called by SurveyProxy.advance; moves on from whatever screen is on top.
     */
    public void advance() {
        advanceScreen();
    }

    /**
     * Moves on as if jsScreen were the current screen, rather than reading mTopScreen.
     */
    @Override
    public void advance(JSObject jsScreen) {
        advanceScreen(jsScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure in super.onCreate is printed and sent to Crashlytics, and startup carries on.
        try {
            LogManager.log( "Activity lifecycle >  ➕ SurveyActivity.onCreate");
            CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  ➕ SurveyActivity.onCreate");
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsManager.INSTANCE.logException(e);
        }

        // Runs before the host check, so the store connects even when the activity resets straight
        // away; once billing is available, deferred payments resume through the host's store
        // proxy, skipped when there is none.
        StoreManager.INSTANCE.connect(this.getApplicationContext(), App.instance.getAppCoroutineScope(), purchaseServiceIsAvailable -> {
            if (purchaseServiceIsAvailable) {
                StoreManagerProxy storeManagerProxy = JSSurveyHost.instance.getStoreManagerProxy();
                if (storeManagerProxy != null) {
                    storeManagerProxy.continueDeferredStorePayments();
                }
            }
        });

        // Without an initialized host there is no survey to show, so the app returns to its root
        // activity and mInitialized stays false.
        if (!JSSurveyHost.instance.isInitialized()) {
            mInitialized = false;
            App.instance.resetToRootActivity();
            return;
        }
        mInitialized = true;

        // The layout must be in place first: observeWindowInsetChanges and configureSurvey both
        // look up R.id.screenContainer.
        setContentView(R.layout.survey_layout);
        observeWindowInsetChanges();

        // Fails when the host has no JS survey for the id, for example when the extra was missing
        // and the id is -1.
        if (!configureSurvey()) {
            mInitialized = false;
            App.instance.resetToRootActivity();
            return;
        }

        // The host learns of this activity before the survey's configure runs, and configure runs
        // before any screen is built.
        JSSurveyHost.instance.surveyActivityLaunched(this);
        JSCoreBridge.getInstance().invoke(mJsSurvey,"configure");

        // mTopScreen is still null here, so this shows the survey's first screen.
        advanceScreen();

        // Deliver a pending notification once the survey is on screen
        getWindow().getDecorView().postDelayed(() -> {
            // Runs about 1000 ms later and does nothing once every survey activity is gone. Both
            // notifications carry the same info, and clearing it afterwards means it is delivered
            // only once.
            try {
                if (!JSSurveyHost.instance.isSurveyActivitiesStackEmpty() && JSSurveyHost.instance.mJSObjectPendingJsNotificationInfo != null) {
                    JSSurveyHost.instance.sendJSNotification(null, "AlertReceivedNotification", JSSurveyHost.instance.mJSObjectPendingJsNotificationInfo);
                    JSSurveyHost.instance.sendJSNotification(null, "DidLaunchFromNotification", JSSurveyHost.instance.mJSObjectPendingJsNotificationInfo);
                    JSSurveyHost.instance.mJSObjectPendingJsNotificationInfo = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);
    }

    /**
     * Only logs; after this the fragment manager reports its state as saved, which
     * clearSavedStateIfNeeded checks before later commits.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogManager.log("Activity lifecycle > SurveyActivity.onSaveInstanceState");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle > SurveyActivity.onSaveInstanceState");
    }

    /**
     * Two listeners: one pads the screen container for the keyboard, the other logs every inset
     * type and records cutout and navigation bar sizes in App.
     */
    private void observeWindowInsetChanges() {
        // Builds fresh insets whose only value is the keyboard's bottom inset, given as a system
        // bar inset, and applies them to the container, which now fits system windows. A keyboard
        // 800 px tall pads the bottom by 800, and a hidden keyboard gives 0. The original insets
        // are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.screenContainer), (v, insets) -> {
            v.setFitsSystemWindows(true);

            // Despite its name, this holds the keyboard insets and is used only for logging.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.ime());

            LogManager.log("WindowInsetsCompat.Type.imeInsets() of screenContainer > "
                    + " top = " + systemBars.top + ", "
                    + " bottom = " + systemBars.bottom + ", "
                    + " left = " + systemBars.left + ", "
                    + " right = " + systemBars.right + ", ");

            int systemBottomInset = insets
                    .getInsets(WindowInsetsCompat.Type.ime()).bottom;

            // Apply only the keyboard's bottom inset as the system bar inset
            ViewCompat.onApplyWindowInsets(v, new WindowInsetsCompat.Builder()
                    .setInsets(
                            WindowInsetsCompat.Type.systemBars(),
                            Insets.of(0, 0, 0, systemBottomInset))
                    .build());

            return insets;
        });
        // Most of this only logs; the lines at the end store the display cutout insets, the
        // navigation bar bottom and the cutout top for other code to read.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {

            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            LogManager.log("WindowInsetsCompat.Type.systemBars() > "
                    + " top = " + systemBars.top + ", "
                    + " bottom = " + systemBars.bottom + ", "
                    + " left = " + systemBars.left + ", "
                    + " right = " + systemBars.right + ", ");

            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            LogManager.log("WindowInsetsCompat.Type.imeInsets() of android.R.id.content > "
                    + " top = " + imeInsets.top + ", "
                    + " bottom = " + imeInsets.bottom + ", "
                    + " left = " + imeInsets.left + ", "
                    + " right = " + imeInsets.right + ", ");

            Insets displayCutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            LogManager.log("WindowInsetsCompat.Type.displayCutout() > "
                    + " top = " + displayCutoutInsets.top + ", "
                    + " bottom = " + displayCutoutInsets.bottom + ", "
                    + " left = " + displayCutoutInsets.left + ", "
                    + " right = " + displayCutoutInsets.right + ", ");

            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            LogManager.log("WindowInsetsCompat.Type.statusBars() > "
                    + " top = " + statusBarInsets.top + ", "
                    + " bottom = " + statusBarInsets.bottom + ", "
                    + " left = " + statusBarInsets.left + ", "
                    + " right = " + statusBarInsets.right + ", ");

            Insets captionBarInsets = insets.getInsets(WindowInsetsCompat.Type.captionBar());
            LogManager.log("WindowInsetsCompat.Type.captionBar() > "
                    + " top = " + captionBarInsets.top + ", "
                    + " bottom = " + captionBarInsets.bottom + ", "
                    + " left = " + captionBarInsets.left + ", "
                    + " right = " + captionBarInsets.right + ", ");

            Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            LogManager.log("WindowInsetsCompat.Type.navigationBars() > "
                    + " top = " + navigationBarInsets.top + ", "
                    + " bottom = " + navigationBarInsets.bottom + ", "
                    + " left = " + navigationBarInsets.left + ", "
                    + " right = " + navigationBarInsets.right + ", ");

            LogManager.log("height of the status bar " + ScreenUtils.getStatusBarHeight(this));
            LogManager.log("height of the action bar " + ScreenUtils.getActionBarHeight(this));
            LogManager.log("height of the system bottom bar " + ScreenUtils.getSystemBottomNavBarHeight(this));
            LogManager.log("screenDensityFactor " + ScreenUtils.getAccurateDensityFactor());

            // Screen.Insets takes top, right, bottom, left, unlike Insets.of, which takes left,
            // top, right, bottom.
            Screen.Insets displayCutoutSystemBarsInsets = new Screen.Insets(displayCutoutInsets.top, displayCutoutInsets.right, displayCutoutInsets.bottom, displayCutoutInsets.left);
            App.instance.setDisplayCutoutInset(displayCutoutSystemBarsInsets);
            App.instance.setNavigationBarsInsetBottom(navigationBarInsets.bottom);
            App.instance.preferences.setScreenCutoutInsetTopInPx(displayCutoutInsets.top);

            // Returned unconsumed so that descendant views, the screen container among them, still
            // receive the insets.
            return insets;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogManager.log("Activity lifecycle >  SurveyActivity.onResume");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  SurveyActivity.onResume");
        // Runs before the initialization check, so pending messages are flushed even when the
        // survey never started.
        JSNotificationCenterManager.INSTANCE.sendPendingJSMessages();
        if (!mInitialized || !JSSurveyHost.instance.isInitialized()) {
            return;
        }
        // The host is told first, then the survey gets willAppear and didAppear straight after one
        // another.
        JSSurveyHost.instance.onSurveyReady(this);

        JSCoreBridge.getInstance().invoke(mJsSurvey, "willAppear");
        JSCoreBridge.getInstance().invoke(mJsSurvey, "didAppear");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogManager.log("Activity lifecycle >  SurveyActivity.onPause");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  SurveyActivity.onPause");
        if (!mInitialized || !JSSurveyHost.instance.isInitialized()) {
            return;
        }
        // willDisappear and didDisappear are sent back to back; there is no animation between
        // them.
        JSCoreBridge.getInstance().invoke(mJsSurvey, "willDisappear");

        JSCoreBridge.getInstance().invoke(mJsSurvey, "didDisappear");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager sees every result, whatever its request code.
        FacebookAuthManager.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // request code of the Google sign-in flow
        if(requestCode == GoogleAuthManager.RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleAuthManager.INSTANCE.handleSignInResult(task);
        }
    }

    @Override
    protected void onDestroy() {
        LogManager.log("Activity lifecycle >  💀 SurveyActivity.onDestroy");
        CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle >  💀 SurveyActivity.onDestroy");
        // The camera is closed whether or not the survey ever initialized.
        if (mCameraPreviewSection != null) {
            mCameraPreviewSection.closeCamera();
        }
        // A survey that reset to root in onCreate never reached the host, so it gets no cleanup
        // and the host is not told it closed.
        if (mInitialized) {
            JSCoreBridge.getInstance().invoke(mJsSurvey, "cleanup");
            JSSurveyHost.instance.surveyClosed(this);
        }
        // The proxy holds only a weak reference to this activity, and its methods check it for
        // null.
        mSurveyProxy = null;

        super.onDestroy();
    }

    /**
     * Returns false only when no JS survey exists for the id. A JSException while building the
     * proxy is printed and the method still returns true, leaving the survey without this proxy.
     */
    private boolean configureSurvey() {
        Intent intent = getIntent();

        mSurveyId = intent.getLongExtra("surveyId", -1L);
        mJsSurvey = JSSurveyHost.instance.getSurveyForId(mSurveyId);
        if (mJsSurvey == null) {
            return false;
        }
        mSurveyName = JSCoreBridge.getInstance().get(mJsSurvey, "name").toString();

        try {
            mSurveyProxy = new SurveyProxy(this);
            JSCoreBridge.getInstance().setProxy(mJsSurvey, mSurveyProxy);
        } catch (JSException e) {
            e.printStackTrace();
        }

        View view = findViewById(R.id.screenContainer);
        view.setBackgroundColor(Color.WHITE);

        return true;
    }

    /**
     * Committing fragments after state is saved throws IllegalStateException, so the saved state
     * is cleared first. showNow then commits synchronously.
     */
    public void showPopup(final PopupSection popupSection) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        clearSavedStateIfNeeded(fragmentManager);

        PopupDialogFragment popupDialogFragment = new PopupDialogFragment(popupSection);
        popupDialogFragment.showNow(fragmentManager, "popupDialogFragment");
    }

    /**
     * Passes the top screen's JS object, or null when no screen is shown yet, which picks the
     * first screen.
     */
    public void advanceScreen() {
        JSObject jsScreen = null;
        if (mTopScreen != null) {
            jsScreen = mTopScreen.mJsScreen;
        }
        advanceScreen(jsScreen);
    }

    // When a screen is passed in, it is the last screen
    // If it's null, then it is the first screen being presented
    public void advanceScreen(JSObject currentJsScreen) {

        try {
            Screen screen = MiscUtils.getNextScreenForScreen(currentJsScreen, this);
            mUpcomingScreenName = screen.mScreenName;

            // The outgoing screen's options menu is switched off; onBackPressed switches it back
            // on when that screen is on top again.
            if (mTopScreen != null) {
                mTopScreen.setHasOptionsMenu(false);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Cleared after the transaction begins but before commit, since commit throws once
            // state is saved.
            clearSavedStateIfNeeded(fragmentManager);

            // Only the first screen skips the JS-bound transition. Every screen, the first
            // included, goes on the back stack.
            if (mTopScreen != null) {
                Screen.bindScreenTransition(screen.mJsScreen, fragmentTransaction);
                fragmentTransaction.replace(R.id.screenContainer, screen, screen.mScreenName);
                fragmentTransaction.addToBackStack(null);
            }
            else {
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.replace(R.id.screenContainer, screen, screen.mScreenName);
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
            // commit() is asynchronous, so mTopScreen names the new screen before its fragment is
            // attached. A JSException thrown before this point leaves mTopScreen on the old
            // screen.
            mTopScreen = screen;
            MiscUtils.hideKeyboard(getCurrentFocus());
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JS screen's nextScreen result names the screen that takes its place. The new screen is
     * pushed with its bound transition, and mTopScreen is set after the commit.
     */
    @Override
    public void replaceScreen(Screen screenToReplace) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Only the string form of the returned value is used, as a screen name.
        JSValue nextJSScreen = JSCoreBridge.getInstance().invoke(screenToReplace.mJsScreen, "nextScreen");
        String nextScreenName = nextJSScreen.toString();
        Screen nextScreen = MiscUtils.getScreenNamed(nextScreenName, this);

        Screen.bindScreenTransition(nextScreen.mJsScreen, fragmentTransaction);

        fragmentTransaction.replace(R.id.screenContainer, nextScreen, nextScreen.mScreenName);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        View view = getWindow().getDecorView();
        MiscUtils.hideKeyboard(view);

        mTopScreen = nextScreen;
    }

    /**
     * For the camera request code the section is told with fixed arguments; grantResults is not
     * read here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // forward results to the original fragment
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraPreviewSection.CAMERA_PERMISSIONS_REQUEST_CODE) {
            if (mCameraPreviewSection != null) {
                mCameraPreviewSection.cameraPermissionsResultUpdated(false, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        View view = getWindow().getDecorView();
        if (view != null) {
            MiscUtils.hideKeyboard(view);
        }

        // A tab bar screen may consume Back itself, for example to switch tabs, before the
        // survey's own stack is touched.
        // A screen shown inside a tab bar is itself mTopScreen; its tab bar is its navigation
        // handler, as in Screen.goBackAnimated.
        if (mTopScreen == null) {
            super.onBackPressed();
            return;
        }
        // Handles both a tab bar on top and a screen shown inside one, whose navigation handler is
        // then the tab bar.
        if (mTopScreen instanceof TabBarScreen || mTopScreen.mNativeNavigationHandler instanceof TabBarScreen) {
            TabBarScreen tabBarScreen = (TabBarScreen) (mTopScreen instanceof TabBarScreen ? mTopScreen : mTopScreen.mNativeNavigationHandler);
            boolean wasBackButtonHandled = tabBarScreen.handleBackPressed();
            if (wasBackButtonHandled) {
                return;
            }
        }

        // After the tab bar has had its chance, a screen with this flag set ignores Back entirely.
        if (mTopScreen.mPreventGoingBack) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Sent before knowing whether a pop happens, so the survey hears it even when it then
        // finishes or moves to the back.
        JSCoreBridge.getInstance().invoke(mJsSurvey, "screenWillRewind", mTopScreen.mJsScreen);

        clearSavedStateIfNeeded(fragmentManager);

        // The first screen is on the back stack too, so a count of 1 means only it remains and the
        // else branch runs. With three screens pushed, the count is 3, and popping leaves the
        // second screen on top. The pop is synchronous, so the lookup below sees the restored
        // fragment.
        if (fragmentManager.getBackStackEntryCount() > 1 && fragmentManager.popBackStackImmediate()) {

            // The transaction begun above holds no operations; committing it now just closes it.
            fragmentTransaction.commitNow();

            MiscUtils.hideKeyboard(getWindow().getDecorView());

            // If popping leaves the container empty, the survey then finishes.
            Fragment lastFragment = fragmentManager.findFragmentById(R.id.screenContainer);

            if (lastFragment != null) {
                // Assumes every fragment in the container is a Screen.
                mTopScreen = (Screen) lastFragment;
                mTopScreen.setHasOptionsMenu(true);
            } else {
                LogManager.log("topFragment is null after popping the latest screen");
                finish();
            }
        }
        else {
            // These surveys are sent to the background instead of finishing when only their first
            // screen remains.
            if (mSurveyName.equals("home") ||
                    mSurveyName.equals("main-index") ||
                    mSurveyName.equals("signup-index")) {
                // moveTaskToBack keeps the activity and its survey alive rather than destroying
                // them.
                moveTaskToBack(true);
            } else {
                finish();
            }
        }
    }

    /**
     * When the fragment manager reports saved state, calling super.onActivityResult with a
     * cancelled result is used to clear it before a commit; any failure is only printed.
     */
    private void clearSavedStateIfNeeded(FragmentManager fragmentManager) {
        if(fragmentManager.isStateSaved()){
            try {
                LogManager.log("Activity lifecycle > super.onActivityResult to clear the saved state of the fragment manager");
                CrashlyticsManager.INSTANCE.logMessage("Activity lifecycle > super.onActivityResult to clear the saved state of the fragment manager");
                super.onActivityResult(10, RESULT_CANCELED, new Intent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * proxyMethods exposes these methods to the survey's script on the proxy object.
     */
    interface SurveyJsExport extends JsExport {
        void advance();
        void dismiss();
        JSValue presentingSurvey();
        JSArray<JSValue> seenScreens();
    }

    /**
     * Each exported method reaches the activity through the weak reference and does nothing,
     * returns null or returns an empty array once the activity is gone.
     */
    public static class SurveyProxy extends JSObject implements SurveyJsExport {

        /**
         * Weak, so a script that still holds the proxy does not keep the activity alive.
         */
        WeakReference<SurveyActivity> mSurvey;

        @Override
        public JSValue presentingSurvey() {
            SurveyActivity inSurvey = mSurvey.get();
            if (inSurvey == null) {
                return null;
            } else {
                return inSurvey.mJsSurvey;
            }
        }

        public void advance() {
            SurveyActivity inSurvey = mSurvey.get();
            if (inSurvey != null) {
                inSurvey.advance();
            }
        }

        /**
         * Only an id of exactly 0 stops the finish; a missing extra gives -1 and still finishes.
         */
        public void dismiss() {
            SurveyActivity inSurvey = mSurvey.get();
            if (inSurvey != null) {
                if (inSurvey.mSurveyId != 0) {
                    inSurvey.finish();
                }
            }
        }

        @Override
        public JSArray<JSValue> seenScreens() throws JSException {
            JSArray<JSValue> seenScreensArray = new JSArray<>(JSCoreBridge.getInstance().context, JSValue.class);

            SurveyActivity inSurvey = mSurvey.get();
            if (inSurvey == null) {
                return seenScreensArray;
            }
            for (JSObject jsScreen : inSurvey.mSeenScreens.values()) {
                seenScreensArray.add(jsScreen);
            }
            return seenScreensArray;
        }

        /**
         * Throws JSException if the bridge cannot set up the object; configureSurvey catches it.
         */
        public SurveyProxy(SurveyActivity inSurvey) throws JSException {
            super(JSCoreBridge.getInstance().context);
            JSCoreBridge.getInstance().proxyMethods(this, SurveyJsExport.class);
            mSurvey = new WeakReference<>(inSurvey);
        }
    }
}
