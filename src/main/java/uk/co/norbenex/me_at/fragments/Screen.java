/*
 * Renders a screen described by a JavaScript object as an Android fragment and keeps the two sides
 * in step. configureScreen reads the JS screen through JSCoreBridge: it builds the Section and
 * overlay lists, insets, background and scroll settings, and installs a ScreenProxy so JS can call
 * back into native code. onCreateView then inflates the layout and places the sections: unpinned
 * ones go into a scrolling linear layout, pinned ones into top or bottom containers, and overlays
 * into the root relative layout. It reads the lists and insets that configureScreen produced, so
 * configureScreen has to run first. Fragment resume and pause become JS willAppear/didAppear and
 * willDisappear/didDisappear calls, and mLatestDispatchedLifecycleState stops a pair from being
 * sent twice. Action bar colours, title and menu buttons come from JS properties, and menu clicks
 * call the matching JS actions.
 */
package uk.co.norbenex.me_at.fragments;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.uxcam.UXCam;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.ext.ImageViewExtKt;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.interfaces.NativeNavigationHandler;
import uk.co.norbenex.me_at.javascript.JSCanvasContext;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.sections.ContainerSection;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.sections.PopupSection;
import uk.co.norbenex.me_at.sections.Scrollable;
import uk.co.norbenex.me_at.sections.Section;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.Px;
import uk.co.norbenex.me_at.utils.ScreenUtils;
import uk.co.norbenex.me_at.view.PinOption;
import uk.co.norbenex.me_at.view.VerticalAlignment;

public class Screen extends Fragment implements Scrollable {
    /**
     * Menu item ids are offsets from this base. The left button is 10001 and the single system
     * button is 10002. Entries of the systemButtons array start at 10003 (10002 + 1 + index), and
     * onOptionsItemSelected subtracts the same offset to find the array index.
     */
    private final int BUTTON_ID_INFO = 10000;
    private final int BUTTON_ID_SYSTEM_LEFT = BUTTON_ID_INFO + 1;
    private final int BUTTON_ID_SYSTEM = BUTTON_ID_INFO + 2;

    /**
     * Set in configureScreen to the top SurveyActivity; replaceScreen and the proxy's advance call
     * through it, and cleanUpScreen sets it back to null.
     */
    public NativeNavigationHandler mNativeNavigationHandler;
    /**
     * When non-null, onCreate records this screen's JS object in mSeenScreens under mScreenName
     * and onDestroy removes it; cleanUpScreen sets it to null.
     */
    public SurveyActivity mSurveyActivity;
    public String mScreenName;
    /**
     * The JS screen object that every bridge call reads from or invokes on; several methods return
     * early or skip work when it is null.
     */
    public JSObject mJsScreen;
    public Section mToolbarSection;
    /**
     * Filled by createSections in JS order; addSubSections appends them to the layout in that same
     * order, so list order is on-screen order for unpinned sections.
     */
    protected ArrayList<Section> mSections = new ArrayList<>();
    /**
     * Filled by createOverlays; their views are added straight to mRelativeLayoutRoot and tagged
     * so removeAllOverlays can find them again.
     */
    protected ArrayList<Section> mOverlays = new ArrayList<>();
    /**
     * Pixel values converted from the JS "insets" dp values; onCreateView applies them as margins
     * of the root layout and getWidth subtracts the left and right values.
     */
    private Insets mInsets;
    /**
     * Its touch listener returns false, so the listener itself never consumes a touch.
     */
    public RelativeLayout mTouchPreventLayer;
    public RelativeLayout mRelativeLayoutRoot;
    // Indicates whether going back from this screen is prevented.
    public boolean mPreventGoingBack = false;
    /**
     * When true, onScreenVisible leaves the action bar and status bar colours alone and the title
     * comes from the hosting MultiScreen.
     */
    public boolean mIsInMultiScreen = false;
    /**
     * When true, onCreateView returns the cached mScreenView, and onResume reports the screen
     * visible only while its tab is selected.
     */
    public boolean mRootScreenInTabBarScreen = false;
    public Integer mIndexOfScreenInTabBarScreen = null;
    /**
     * Expected values are "always", "auto" and "never"; setOversScrollMode leaves the scroll
     * view's mode unchanged for any other string.
     */
    public String mScrollOverscrollMode = "always";
    protected View mScreenView;
    protected JSFunction mDrawBackgroundJSFunction = null;// Called to draw the background when the screen size changes. Takes precedence over backgroundImage and backgroundColor.
    protected String mBackgroundImageName = null;
    protected String mBackgroundColor = "#FFF";
    protected ScreenProxy mScreenProxy;
    public MenuItem mSystemButton, mLeftSystemButton;
    public boolean mHasToolbar = false;
    protected JSCoreBridge mJSCoreBridge;
    public boolean mViewDestroyed = false;
    /**
     * Size of the last bitmap drawn by drawBackground. Both start at 0, so the first call with a
     * real size always draws, and later calls redraw only when the width or height differs.
     */
    private int mPreviousBackgroundWidth = 0, mPreviousBackgroundHeight = 0;
    /**
     * Kept after the menu is built so onOptionsItemSelected can map an item id back to its JS
     * config and call its "action" function.
     */
    private JSBaseArray<JSValue> mSystemButtonsArray;
    private MultiScreen mHostedMultiScreen;
    protected ScrollView mScrollView;

    /**
     * Captured in onCreateOptionsMenu; updateOptionMenuButtons returns without doing anything
     * until it is set.
     */
    private Menu mOptionsMenu;

    /**
     * Held in a field so cleanUpScreen can unregister the same instance from the root's
     * ViewTreeObserver.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Set by onScreenInvisible and cleared by onResume. The delayed disappear runnable dispatches
     * only if it is still true when it runs.
     */
    private boolean mScheduledToDispatchOnScreenDisappear = false;
    /**
     * The last JS lifecycle call sent. It starts as null, so the first appear or disappear is
     * always dispatched; after that, another appear is sent only after a disappear, and the other
     * way round.
     */
    protected ScreenDispatchedLifecycleState mLatestDispatchedLifecycleState;

    /**
     * Only a drawBackground function is re-run on layout changes. updateScreenBackground then
     * skips the costly redraw unless the root size actually changed.
     */
    protected View.OnLayoutChangeListener mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (mDrawBackgroundJSFunction != null) {
            updateScreenBackground();
        }
    };

    /**
     * Takes the shared bridge instance so field initialisers and every later method use the same
     * JS context.
     */
    public Screen() {
        mJSCoreBridge = JSCoreBridge.getInstance();
    }

    /**
     * Reads "transition" with "fade" as the default. Any value other than "fade", including
     * unknown strings, selects the slide animations. The four resources are the enter, exit,
     * pop-enter and pop-exit animations, in that order.
     */
    public static void bindScreenTransition(JSObject jsScreen, FragmentTransaction fragmentTransaction) {
        String transition = JSCoreBridge.getInstance().getString(jsScreen, "transition", "fade");
        if (transition.equals("fade"))
            fragmentTransaction.setCustomAnimations(
                    R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        else
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        String log_message = "Fragment lifecycle >  👷 Screen.onCreate of screen: " + mScreenName;
        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);
        super.onCreate(savedInstanceState);

        // mSurveyActivity is null when the fragment is restored by the system rather than created
        // through configureScreen; the screen is then not registered and only a log message
        // records the state.
        if (mSurveyActivity != null)
            mSurveyActivity.mSeenScreens.put(mScreenName, mJsScreen);
        else {
            String str = "Fragment lifecycle >  mSurveyActivity is null inside Scree.onCreate." +
                    "\nThat's probably because of relaunching the app after killing it by the OS." +
                    "\nisSurveyHostStarted = " + App.instance.isSurveyHostStarted();
            LogManager.log(str);
            CrashlyticsManager.INSTANCE.logMessage(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String log_message = "Fragment lifecycle >  👷 Screen.onCreateView of screen: " + mScreenName;
        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);
        // Cleared here and set in onDestroyView, so other code can tell whether this fragment's
        // view currently exists.
        mViewDestroyed = false;

        // A root screen of a tab bar returns its existing view. That view keeps its sections,
        // listeners and transitions from the first creation, so none of the setup below runs
        // again.
        if (mScreenView != null && mRootScreenInTabBarScreen) {
            String cached_message = "Fragment lifecycle >  👷 Screen.onCreateView of screen: " + mScreenName
                    + " * Cached view will be returned *";
            LogManager.log(cached_message);
            CrashlyticsManager.INSTANCE.logMessage(cached_message);
            return mScreenView;
        }

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mScreenView = inflater.inflate(R.layout.screen_layout, container, false);
        // set the screen name on the view to easily find it to be reloaded later on screenModified
        mScreenView.setTag(R.id.screen_name, mScreenName);

        // The root animates size changes of its children (CHANGING, which a LayoutTransition
        // leaves off by default), and screenLL gets a default transition that animates children
        // being added and removed. Any exception here, such as a failed cast or a missing
        // screenLL, is printed and the screen is built without these animations.
        try {
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            ((ViewGroup) mScreenView).setLayoutTransition(transition);
            LinearLayout linearLayout = mScreenView.findViewById(R.id.screenLL);
            LayoutTransition transitionOfLinearLayout = new LayoutTransition();
            linearLayout.setLayoutTransition(transitionOfLinearLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRelativeLayoutRoot = mScreenView.findViewById(R.id.relativeLayoutRoot);
        // Turning off clipping lets overlays and sections that are translated or placed outside
        // the root's bounds still draw.
        mRelativeLayoutRoot.setClipChildren(false);
        mRelativeLayoutRoot.setClipToPadding(false);
        // Insets are already in pixels, so they are cast to int and used directly as the root
        // layout's margins.
        if (mInsets != null) {
            ViewExtKt.updateMargins(mRelativeLayoutRoot, (int) mInsets.getLeft(), (int) mInsets.getRight(), (int) mInsets.getTop(), (int) mInsets.getBottom());
        }

        mTouchPreventLayer = mScreenView.findViewById(R.id.touchConsumerLayer);
        mTouchPreventLayer.setOnTouchListener((view1, motionEvent) -> false);

        mScreenView.addOnLayoutChangeListener(mOnLayoutChangeListener);

        mScrollView = mScreenView.findViewById(R.id.screenScroll);
        // Section views may still be attached from an earlier build, so the containers are emptied
        // before the sections and overlays are added again.
        removeAllSubviews();
        addSubViewsAndOverlays();

        // Without a JS screen (for example after the system recreates the fragment), the app is
        // sent back to its root activity. The scroll view setup and background update are skipped
        // because both read mJsScreen.
        if (mJsScreen == null) {
            // Resetting to the root activity relaunches the Main Activity
            CrashlyticsManager.INSTANCE.logException(new Exception("Screen.onCreateView is called, but mJsScreen is null. The main activity will be launched..."));
            App.instance.resetToRootActivity();

            return mScreenView;
        }

        // Has to run after addSubViewsAndOverlays: the global layout listener moves the overlays
        // and the pinned-to-bottom container, which are attached at this point.
        initializeScrollView();
        updateScreenBackground();

        return mScreenView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        String log_message = "Fragment lifecycle >  👷 Screen.onSaveInstanceState of screen: " + mScreenName;
        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);
    }

    /**
     * Hands the popup to the hosting activity, so mSurveyActivity must be non-null at this point.
     */
    public void showPopup(PopupSection popupSection) {
        mSurveyActivity.showPopup(popupSection);
    }

    public void setHostedMultiScreen(MultiScreen hostedMultiScreen) {
        mHostedMultiScreen = hostedMultiScreen;
    }

    /**
     * Adjusts a section already placed in a pinned container. Top pinning applies the JS
     * "topMargin" converted from dp (for example 8 dp at density 2 gives 16 px), which needs
     * MarginLayoutParams. Bottom pinning swaps the parent-top alignment for parent-bottom. A null
     * option changes nothing.
     */
    public void pinSection(Section section, PinOption pinOption) {
        if (pinOption == null)
            return;

        View sectionView = section.getSectionView();

        if (pinOption.isTop()) {
            Double topMargin = this.mJSCoreBridge.getDoubleOrNull(section.mJsSection, "topMargin");
            if (topMargin != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sectionView.getLayoutParams();
                params.topMargin = Dp.toPxAsInt((float) topMargin.doubleValue());
                sectionView.setLayoutParams(params);
            }
        } else if (pinOption.isBottom()) {
            ViewExtKt.alightParentTopIs(sectionView, false);
            ViewExtKt.alightParentBottomIs(sectionView, true);
        }
    }

    private void initializeScrollView() {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mScreenView == null)
                    return;

                if (mRelativeLayoutRoot == null)
                    return;

                // Measures how much of the root view's height the visible display frame does not
                // cover, and uses that to decide whether the soft keyboard is open.
                Rect r = new Rect();
                mRelativeLayoutRoot.getWindowVisibleDisplayFrame(r);
                int screenHeight = mRelativeLayoutRoot.getRootView().getHeight();
                // keypadHeight - the height not covered by the visible display frame:
                // the keyboard height if it is open, otherwise the system bars

                int keypadHeight = screenHeight - r.bottom + r.top;
                // Both thresholds must be exceeded. With a 100 px navigation bar at density 2, 860
                // px beats both 200 and 240, so the keyboard counts as open; 160 px beats neither,
                // so it counts as closed.
                boolean isKeyboardOpen = keypadHeight > ScreenUtils.getSystemBottomNavBarHeight(getContext()) * 2 &&
                        keypadHeight > Dp.toPx(120f); // Layout change listener is notified while keyboard is not fully opened yet. So at that point sometimes the keypadHeight won't reach SystemBottomNavBarHeight*2. So make sure it's greater than 120 dp (a value larger than navigation + status bars)

                ViewGroup pinnedToBottom = (ViewGroup) mScreenView.findViewById(R.id.pinned_to_bottom);
                if (pinnedToBottom != null) {
                    if (isKeyboardOpen) {
                        // While the keyboard is open the bottom-pinned container is shifted down
                        // by the keyboard height; it returns to its laid-out position once the
                        // keyboard closes.
                        pinnedToBottom.setTranslationY(keypadHeight);
                    } else {
                        pinnedToBottom.setTranslationY(0);
                    }
                }

                // Applies the same shift to bottom-aligned overlays. Null entries and overlays not
                // currently attached to a parent are skipped.
                for (Section section : mOverlays) {
                    if (section == null)
                        continue;

                    View overlayView = section.getSectionView();
                    if (overlayView.getParent() == null)
                        continue;

                    Section.OverlayPlacement overlayPlacement = section.getOverlayPlacement();
                    if (overlayPlacement.getVerticalAlignment() == VerticalAlignment.BOTTOM) {
                        if (isKeyboardOpen) {
                            overlayView.setTranslationY(keypadHeight);
                        } else {
                            overlayView.setTranslationY(0);
                        }
                    }
                }
            }
        };

        mRelativeLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        final View pinnedToTheTopView = mScreenView.findViewById(R.id.pinned_to_top);
        mScreenView.findViewById(R.id.pinned_to_bottom);

        // With underscroll, the scroll view drops its above/below rules and fills the whole
        // parent, so content scrolls beneath the pinned containers; -1 is RelativeLayout's value
        // for a true rule.
        boolean underscroll = mJSCoreBridge.getBoolean(mJsScreen, "underscroll", false);
        if (underscroll) {
            RelativeLayout.LayoutParams scrollViewLayoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
            scrollViewLayoutParams.removeRule(RelativeLayout.ABOVE);
            scrollViewLayoutParams.removeRule(RelativeLayout.BELOW);
            scrollViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            scrollViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }

        // Moves the top-pinned container above the scroll view in drawing order so scrolled
        // content passes under it.
        pinnedToTheTopView.bringToFront();

        setOversScrollMode();

        // Each scroll change reports the offsets to the JS "didScroll" handler in dp rather than
        // pixels.
        mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mJSCoreBridge.invoke(mJsScreen, "didScroll", Px.toDp((float) scrollX), Px.toDp((float) scrollY));

                // Bring the top-pinned sections to be in front of the scrolled sections
                pinnedToTheTopView.bringToFront();
            }
        });
    }

    @Override
    public void onResume() {
        String screenName = "Fragment lifecycle >  Screen.onResume of screen: " + mScreenName;

        LogManager.log(screenName);
        CrashlyticsManager.INSTANCE.logMessage(screenName);
        super.onResume();
        // Cancels any disappear dispatch that onScreenInvisible scheduled, so a pause quickly
        // followed by a resume sends no willDisappear/didDisappear.
        mScheduledToDispatchOnScreenDisappear = false;

        // Inside a tab bar only the selected tab reports itself visible. The parent fragment must
        // be a TabBarScreen, or the cast fails.
        if (mRootScreenInTabBarScreen) {
            TabBarScreen tabBarScreen = (TabBarScreen) getParentFragment();
            if (tabBarScreen.isIndexTheSelectedIndex(mIndexOfScreenInTabBarScreen)) {
                onScreenVisible();
            }
        } else
            onScreenVisible();
    }

    /**
     * Runs the visible-state work in order: bar colours (skipped inside a multi-screen), title, JS
     * appear events, tap listeners, the activity's top-screen reference, and finally tagging the
     * UXCam session with the screen name.
     */
    public void onScreenVisible() {
        LogManager.log("Fragment lifecycle >  Screen.onScreenVisible of screen: " + mScreenName);

        if (!mIsInMultiScreen) {
            setActionBarAndStatusBarColor();
        }
        setActionBarTitleOrTitleImage();
        dispatchAppearState();
        listenOnScreenTapping();
        updateTopScreenInSurveyActivity();

        UXCam.tagScreenName(mScreenName);
    }

    /**
     * Sends willAppear then didAppear, updating the state after each call. Two resumes in a row
     * send the pair once, because the second call sees an appear state and returns.
     */
    private void dispatchAppearState() {
        if (mJsScreen != null) {
            if (mLatestDispatchedLifecycleState != null && mLatestDispatchedLifecycleState.isAppear())
                return;

            LogManager.log("ScreenJS lifecycle > ▶️  willAppear of screen: " + mScreenName);
            mJSCoreBridge.invoke(mJsScreen, "willAppear");
            mLatestDispatchedLifecycleState = ScreenDispatchedLifecycleState.WILL_APPEAR;

            LogManager.log("ScreenJS lifecycle > ▶️  didAppear of screen: " + mScreenName);
            mJSCoreBridge.invoke(mJsScreen, "didAppear");
            mLatestDispatchedLifecycleState = ScreenDispatchedLifecycleState.DID_APPEAR;

            CrashlyticsManager.INSTANCE.setLastVisibleScreen(mScreenName);
        }
    }

    /**
     * Points the top SurveyActivity's mTopScreen at this screen; goBackAnimated later reads that
     * field to choose how to go back.
     */
    protected void updateTopScreenInSurveyActivity() {
        Activity activity = JSSurveyHost.instance.getTopActivity();
        if (activity instanceof SurveyActivity)
            ((SurveyActivity) activity).mTopScreen = this;
    }

    /**
     * Tapping a fully transparent subview counts as tapping the screen and sends the same JS
     * "tapped" event.
     */
    public void onSubViewWithZeroAlphaTapped(View subview) {
        dispatchScreenTapped();
    }

    /**
     * Puts the same listener on every background layer so that a tap on bare space emits "tapped"
     * whichever layer receives it. Calling this again on each onScreenVisible replaces the
     * listeners instead of adding more.
     */
    private void listenOnScreenTapping() {
        View.OnClickListener listener = (v) -> {
            dispatchScreenTapped();
        };

        mScreenView.setOnClickListener(listener);
        if (mRelativeLayoutRoot != null)
            mRelativeLayoutRoot.setOnClickListener(listener);
        if (mScrollView != null)
            mScrollView.setOnClickListener(listener);

        // Apply listener on this layout as well because some of them might have alpha 0 views inside the scroll view.
        LinearLayout screenLL = mScreenView.findViewById(R.id.screenLL);
        if (screenLL != null)
            screenLL.setOnClickListener(listener);
    }

    /**
     * Emits the event through the JS screen's own "emit" method, so JS listeners registered for
     * "tapped" receive it.
     */
    private void dispatchScreenTapped() {
        LogManager.log("Screen tapped! of screen: " + mScreenName);
        mJSCoreBridge.invoke(mJsScreen, "emit", "tapped");
    }

    @Override
    public void onPause() {
        String log_message = "Fragment lifecycle >  Screen.onPause of screen: " + mScreenName;
        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);

        super.onPause();
        // A pause always starts the delayed disappear path; onResume can still cancel it.
        onScreenInvisible();
    }

    /**
     * The flag is set before the null check, and a delayed runnable is posted only when the view
     * exists.
     */
    public void onScreenInvisible() {
        LogManager.log("Fragment lifecycle >  Screen.onScreenInvisible of screen: " + mScreenName);

        mScheduledToDispatchOnScreenDisappear = true;
        if (mScreenView == null)
            return;
        // Delay the disappear dispatch so that a quick onResume can cancel it.
        final long TIME_OF_SCREEN_FLIP_ANIMATION = 500L;
        // Example: a pause followed by a resume 300 ms later clears the flag, so the runnable
        // finds it false after 500 ms and sends nothing to JS.
        mScreenView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScheduledToDispatchOnScreenDisappear) {
                    dispatchDisappearState();
                }
            }
        }, TIME_OF_SCREEN_FLIP_ANIMATION);
    }

    /**
     * Mirror of dispatchAppearState: sends willDisappear then didDisappear once, and returns if
     * the last state sent was already a disappear.
     */
    private void dispatchDisappearState() {
        if (mJsScreen != null) {
            if (mLatestDispatchedLifecycleState != null && mLatestDispatchedLifecycleState.isDisappear())
                return;

            LogManager.log("ScreenJS lifecycle > ▶️  willDisappear of screen: " + mScreenName);
            mJSCoreBridge.invoke(mJsScreen, "willDisappear");
            mLatestDispatchedLifecycleState = ScreenDispatchedLifecycleState.WILL_DISAPPEAR;

            LogManager.log("ScreenJS lifecycle > ▶️  didDisappear of screen: " + mScreenName);
            mJSCoreBridge.invoke(mJsScreen, "didDisappear");
            mLatestDispatchedLifecycleState = ScreenDispatchedLifecycleState.DID_DISAPPEAR;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogManager.log("Fragment lifecycle >  Screen.onViewCreated of screen: " + mScreenName);
        super.onViewCreated(view, savedInstanceState);
    }

    public ArrayList<Section> getSections() {
        return mSections;
    }

    /**
     * Returns false to tell the caller that this screen did not handle the back press.
     */
    public boolean handleBackPressed() {
        LogManager.log("Fragment lifecycle >  Screen.handleBackPressed");
        return false;
    }

    /**
     * Returns the laid-out width when there is one. Otherwise it estimates from the device screen
     * width minus the horizontal insets, for example 1080 - (16 + 16) = 1048 px.
     */
    public int getWidth() {
        if (ViewCompat.isLaidOut(mScreenView) && mScreenView.getWidth() != 0)
            return mScreenView.getWidth();

        float insetsWidth = mInsets == null ? 0f : mInsets.getLeft() + mInsets.getRight();
        return (int) (ScreenUtils.getScreenSize(requireContext()).getWidth() - insetsWidth);
    }

    /**
     * A JSException or NullPointerException from the sections stops the remaining steps; if it
     * comes from addSubSections, the overlays are not added. The title is still refreshed in the
     * finally block.
     */
    protected void addSubViewsAndOverlays() {
        try {
            addSubSections();
            addOverlays();
        } catch (JSException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            setActionBarTitleOrTitleImage();
        }
    }

    /**
     * Empties the scrolling layout and both pinned containers, then removes the tagged overlays. A
     * null view returns at once, and any exception is printed instead of thrown.
     */
    protected void removeAllSubviews() {
        try {
            if (mScreenView == null)
                return;

            LinearLayout linearLayout = mScreenView.findViewById(R.id.screenLL);
            if (linearLayout != null)
                linearLayout.removeAllViews();

            ViewGroup pinnedToBottom = (ViewGroup) mScreenView.findViewById(R.id.pinned_to_bottom);
            if (pinnedToBottom != null)
                pinnedToBottom.removeAllViews();

            ViewGroup pinnedToTop = (ViewGroup) mScreenView.findViewById(R.id.pinned_to_top);
            if (pinnedToTop != null)
                pinnedToTop.removeAllViews();

            removeAllOverlays();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only root children tagged as overlays. Untagged children (tag null), such as the
     * scroll view and the pinned containers, stay in place.
     */
    private void removeAllOverlays() {
        if (mRelativeLayoutRoot == null)
            return;

        ViewExtKt.removeChildWhere(mRelativeLayoutRoot, view -> {
            Boolean isOverlay = (Boolean) view.getTag(R.id.screen_overlay_tag_id);
            return isOverlay == null ? false : isOverlay;
        });
    }

    /**
     * Tags each view before adding it so removeAllOverlays can find it later. The view is detached
     * from any old parent because a view can have only one parent. Placement runs after addView
     * because it works within the parent view.
     */
    private void addOverlays() {
        for (Section section : mOverlays) {
            View sectionView = section.getSectionView();
            sectionView.setTag(R.id.screen_overlay_tag_id, true);
            // Views of despatched overlays may be used again in the next screen but they should be removed from the parent!
            if (sectionView.getParent() != null)
                ViewExtKt.removeFromParent(sectionView);

            mRelativeLayoutRoot.addView(sectionView);
            Section.placeOverlayInParentView(section);
            section.refresh();
        }
    }

    /**
     * Routes each section by its pin option into the top container, the bottom container or the
     * scrolling linear layout, then refreshes it once it is attached.
     */
    private void addSubSections() {
        for (Section section : mSections) {
            PinOption pinOption = section.getPinOption();
            final View sectionView = section.getSectionView();

            // Views of despatched sections may be used again in the next screen but they should be removed from the parent!
            if (sectionView.getParent() != null) {
                ViewExtKt.removeFromParent(sectionView);
            }

            if (pinOption != null) {
                if (pinOption.isTop()) {
                    LogManager.log("Adding top-pinned section " + section.sectionName + " to screen " + mScreenName);
                    // A top-pinned section goes into the pinned_to_top container. Unless
                    // underscroll is set, the scroll view is re-anchored to sit below that
                    // container instead of at the parent top.
                    final RelativeLayout pinnedToTheTopView = (RelativeLayout) mScreenView.findViewById(R.id.pinned_to_top);
                    pinnedToTheTopView.addView(sectionView);
                    pinnedToTheTopView.setClipChildren(false);
                    pinnedToTheTopView.setClipToPadding(false);

                    boolean isUnderscroll = mJSCoreBridge.getBoolean(mJsScreen, "underscroll", false);
                    if (!isUnderscroll) {
                        ViewExtKt.alightParentTopIs(mScrollView, false);
                        ViewExtKt.below(mScrollView, pinnedToTheTopView);
                    }

                    // The container copies the section's height only while the section is its sole
                    // child. For example, a section laid out from top 0 to bottom 120 sets the
                    // container height to 120 px.
                    sectionView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (pinnedToTheTopView.getChildCount() == 1)
                            // Now children starts from top edge of the section view since the layout is relative.
                            // Therefore update the height only
                            ViewExtKt.updateHeight(pinnedToTheTopView, bottom - top);
                    });

                } else if (pinOption.isBottom()) {
                    LogManager.log("Adding bottom-pinned section " + section.sectionName + " to screen " + mScreenName);
                    // A bottom-pinned section goes into pinned_to_bottom. Unless underscroll is
                    // set, the scroll view is re-anchored above the container, and the container's
                    // height tracks the section's height.
                    final RelativeLayout pinnedToTBottomViewHolder = (RelativeLayout) mScreenView.findViewById(R.id.pinned_to_bottom);
                    pinnedToTBottomViewHolder.addView(sectionView);

                    boolean isUnderscroll = mJSCoreBridge.getBoolean(mJsScreen, "underscroll", false);
                    if (!isUnderscroll) {
                        // If it's underscroll, the scroll view is already aligned to the parent bottom
                        ViewExtKt.alightParentBottomIs(mScrollView, false);
                        ViewExtKt.above(mScrollView, pinnedToTBottomViewHolder);
                    }

                    sectionView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        ViewExtKt.updateHeight(pinnedToTBottomViewHolder, bottom - top);
                    });

                    // Sometimes the listener of onLayoutChanged is not called and the height is not set at the first time
                    sectionView.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewExtKt.updateHeight(pinnedToTBottomViewHolder, sectionView.getHeight());
                        }
                    });
                } else {
                    // A pin option that is neither top nor bottom is logged and the view is not
                    // added, but the section is still refreshed below.
                    LogManager.logError("PinOption" + pinOption + " isn't supported!");
                }
            }
            // Section is not pinned
            else {
                LinearLayout linearLayout = (LinearLayout) mScreenView.findViewById(R.id.screenLL);
                linearLayout.addView(sectionView);
            }

            section.refresh();
        }
    }

    /**
     * Chooses the bar colour from the screen's "navigationBarColor", then the survey's (default
     * 0), then Theme.sNavigationBarColor when there is no activity. An alpha of 255 (for example
     * 0xFF2196F3) counts as opaque. Anything lower, including the default 0, makes the status bar
     * transparent so content shows beneath it.
     */
    protected void setActionBarAndStatusBarColor() {
        ActionBar supportActionBar = resetActionBarElevation();
        if (supportActionBar == null)
            return;

        supportActionBar.setDisplayShowTitleEnabled(false);
        Integer navBarColor = mJSCoreBridge.getColorOrNull(mJsScreen, "navigationBarColor");
        if (navBarColor == null) {
            if (mSurveyActivity != null)
                navBarColor = mJSCoreBridge.getColor(mSurveyActivity.mJsSurvey, "navigationBarColor", 0);
            else
                navBarColor = Theme.sNavigationBarColor;
        }
        supportActionBar.setBackgroundDrawable(new ColorDrawable(navBarColor));

        boolean actionBarIsOpaque = Color.alpha(navBarColor) == 255;
        if (actionBarIsOpaque) {
            moveScreenContentBelowActionBar();
        } else {
            // This makes the content of the screen seen below the action bar.
            ScreenUtils.makeStatusBarTransparent(requireActivity().getWindow());
        }

        updateStatusBarColor(navBarColor);

        // Only the exact value "light" selects the light contrast style; any other string selects
        // the other style, and a missing value leaves the style unchanged.
        String statusBarStyle = mJSCoreBridge.getStringOrNull(mJsScreen, "statusBar");
        if (statusBarStyle != null) {
            Activity activity = getActivity();
            if (activity != null) {
                ScreenUtils.changeStatusBarContrastStyle(activity.getWindow(), statusBarStyle.equals("light"));
            }
        }
    }

    /**
     * The window colour applies only when the window draws system bar backgrounds and the
     * translucent status flag is cleared, so both flags are set before the colour. The activity
     * must be attached.
     */
    protected void updateStatusBarColor(Integer sbColor) {
        Window window = getActivity().getWindow();

        // draw the system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(sbColor);
    }

    /**
     * Removes the action bar's shadow. Returns null, which callers take to mean "skip bar setup",
     * when there is no bar or no JS screen.
     */
    private ActionBar resetActionBarElevation() {
        ActionBar supportActionBar = getActionBar();
        if (supportActionBar == null)
            return null;

        supportActionBar.setElevation(0);

        return supportActionBar;
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        actionBar.show();
    }

    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        actionBar.hide();
    }

    public boolean isActionBarShowing() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return false;

        return actionBar.isShowing();
    }

    protected View getRootViewOfScreen() {
        LinearLayout rootLinearLayout = mScreenView.findViewById(R.id.screenContainerLL);
        return rootLinearLayout;
    }

    protected void moveScreenContentBelowActionBar() {
        ScreenUtils.getActionBarHeight(getContext());
    }

    /**
     * Requires an attached AppCompatActivity. It deliberately returns null while mJsScreen is
     * null, so the many callers that check for null skip all bar work for an unconfigured screen.
     */
    protected ActionBar getActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();

        if (this.mJsScreen == null) {
            LogManager.logError("jsScreen is null of screen " + mScreenName);
            supportActionBar = null;
        }
        return supportActionBar;
    }

    /**
     * A "titleImage" takes priority and switches the bar to logo mode. Otherwise the title comes
     * from the hosting MultiScreen when there is one, or from the screen's "title", coloured with
     * "titleColor" (theme tint by default) and sized from the dimension resource. A WorkoutScreen
     * or a missing title gets an empty title.
     */
    private void setActionBarTitleOrTitleImage() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        String imageName = this.mJSCoreBridge.getStringOrNull(this.mJsScreen, "titleImage");
        if (imageName != null) {
            setActionBarLogo(actionBar, imageName);
            return;
        }

        String title;
        if (mIsInMultiScreen && mHostedMultiScreen != null) {
            title = mHostedMultiScreen.getActionBarTitle();
        } else {
            title = this.mJSCoreBridge.getStringOrNull(this.mJsScreen, "title");
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        if (title != null && !(this instanceof WorkoutScreen)) {
            Spannable text = new SpannableString(title);
            int titleColor = mJSCoreBridge.getColor(mJsScreen, "titleColor",
                    Theme.sNavigationBarTintColor);
            text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int textSize = (int) getContext().getResources().getDimension(R.dimen.action_bat_title_text_size);
            text.setSpan(new AbsoluteSizeSpan(textSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
        } else {
            actionBar.setTitle("");
        }
    }

    /**
     * Loads the image at 24 dp tall and shows it as the logo in place of the title. If loading
     * returns null, the bar is left exactly as it was.
     */
    private void setActionBarLogo(ActionBar actionBar, String imageName) {
        Bitmap iconBitmapImage = MiscUtils.loadImageOrPDF(imageName, null, MiscUtils.dpToPixels(24f));
        if (iconBitmapImage != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            BitmapDrawable bd = new BitmapDrawable(getResources(), iconBitmapImage);
            bd.setBounds(0, 0, iconBitmapImage.getWidth(), iconBitmapImage.getHeight());
            actionBar.setLogo(bd);
        }
    }

    /**
     * Only the flag changes. mScreenView is kept, which is what lets a tab bar's root screen
     * return its cached view on the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        String log_message = "Fragment lifecycle >  💣️ Screen.onDestroyView of screen: " + mScreenName;

        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);

        super.onDestroyView();
        mViewDestroyed = true;
    }

    /**
     * Runs only for a configured screen: it cleans up each section and overlay, drops the activity
     * references, lets the JS side run its "cleanup", and unregisters the keyboard layout
     * listener.
     */
    public void cleanUpScreen() {
        if (mJsScreen != null) {
            for (Section section : mSections) {
                section.cleanUp();
            }
            for (Section section : mOverlays) {
                section.cleanUp();
            }

            // release the references that will cause memory leak
            mNativeNavigationHandler = null;
            mSurveyActivity = null;
            mJSCoreBridge.invoke(mJsScreen, "cleanup");

            if (mRelativeLayoutRoot != null && mRelativeLayoutRoot.getViewTreeObserver() != null && globalLayoutListener != null) {
                mRelativeLayoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                globalLayoutListener = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        String log_message = "Fragment lifecycle >  💀 Screen.onDestroy of screen: " + mScreenName;

        LogManager.log(log_message);
        CrashlyticsManager.INSTANCE.logMessage(log_message);
        super.onDestroy();

        // Unregisters from the activity's seen-screens map before deciding how much else to tear
        // down.
        if (mSurveyActivity != null)
            mSurveyActivity.mSeenScreens.remove(mScreenName);

        // An unconfigured screen only drops its view and proxy references, and a screen whose view
        // was never created skips teardown entirely; otherwise cleanup runs before the views are
        // detached.
        if (mJsScreen == null) {
            this.mScreenView = null;
            mScreenProxy = null;
            return;
        }
        if (this.mScreenView == null)
            return;

        this.cleanUpScreen();
        this.removeAllSubviews();

        // free the strong reference
        this.mScreenView = null;
        mScreenProxy = null;
    }

    /**
     * Maps the JS "scroll" setting to the scroll view's overscroll mode; a value outside the three
     * cases leaves the mode set by the layout.
     */
    private void setOversScrollMode() {
        switch (mScrollOverscrollMode) {
            case "always":
                mScreenView.findViewById(R.id.screenScroll).setOverScrollMode(View.OVER_SCROLL_ALWAYS); /** When _android:scrollbars="vertical"_ is there. It doesn't overscroll away when scrolling with fingers very fast. But it's fine. */
                break;
            case "auto":
                mScreenView.findViewById(R.id.screenScroll).setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                break;
            case "never":
                mScreenView.findViewById(R.id.screenScroll).setOverScrollMode(View.OVER_SCROLL_NEVER); /** When _android:scrollbars="vertical"_ is there. Overscrolling still happens, when we hit the boundaries programmatically, for any reason. */
                break;
        }
    }

    /**
     * Uses the container's real size once it is laid out. Before that, the full device screen size
     * stands in, so a drawn or image background is never given a zero size.
     */
    protected void updateScreenBackground() {
        // Get the last screen layout after update.
        View rootView = mScreenView.findViewById(R.id.screenContainerLL);
        if (rootView.getWidth() > 0 && rootView.getHeight() > 0) {
            this.updateScreenBackground(rootView, rootView.getWidth(), rootView.getHeight());
        } else {
            // Not laid out yet, so use the screen size
            Size screenSize = ScreenUtils.getScreenSize(getContext());
            this.updateScreenBackground(rootView, screenSize.getWidth(), screenSize.getHeight());
        }
    }

    /**
     * Precedence is image, then drawBackground function, then colour. mBackgroundColor defaults to
     * "#FFF", so a screen with neither of the first two gets a white background.
     */
    private void updateScreenBackground(View rootView, int width, int height) {
        if (mBackgroundImageName != null) {
            Bitmap backgroundImage = MiscUtils.loadImageOrPDF(mJSCoreBridge.get(mJsScreen, "backgroundImage").toString(),
                    (float) width,
                    (float) height);
            rootView.setBackground(new BitmapDrawable(getResources(), backgroundImage));
        } else if (mDrawBackgroundJSFunction != null) {
            /** updating backgrounds are so cost */
            if (width != mPreviousBackgroundWidth || height != mPreviousBackgroundHeight) {
                // A full-size ARGB_8888 bitmap is drawn by the JS function through a canvas
                // context that also receives the width and height converted to dp. The result
                // becomes the view's background, and the size is recorded so an unchanged size
                // does not redraw.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                float inverseDensity = MiscUtils.pixelsToDP(width);
                float inverseYDensity = MiscUtils.pixelsToDP(height);
                JSCanvasContext jsCanvasContext = new JSCanvasContext(mJSCoreBridge.context, inverseDensity, inverseYDensity);
                jsCanvasContext.canvasRef = new Canvas(bitmap);
                mJSCoreBridge.call(mDrawBackgroundJSFunction, mJsScreen, new Object[]{jsCanvasContext});
                jsCanvasContext.canvasRef.save();
                rootView.setBackground(new BitmapDrawable(getResources(), bitmap));

                mPreviousBackgroundWidth = width;
                mPreviousBackgroundHeight = height;
            }
        } else if (mBackgroundColor != null) {
            rootView.setBackgroundColor(MiscUtils.colorFromString(mBackgroundColor));
        }
    }

    /**
     * Reapplies the bar colours (except inside a multi-screen) and rebuilds all section and
     * overlay views from the current lists without recreating the sections.
     */
    public void refreshElements() {
        if (!mIsInMultiScreen)
            setActionBarAndStatusBarColor();

        removeAllSubviews();
        addSubViewsAndOverlays();
    }

    /**
     * The proxy is attached before "configure" is invoked, so it is already in place while the JS
     * configure runs. The name, insets, sections, overlays, background and settings are read
     * afterwards. Sections get the top activity as their context, or the application context when
     * there is none. Missing "scroll" and "preventGoingBack" values keep the current field values.
     */
    public void configureScreen() {
        mScreenProxy = new ScreenProxy(mJSCoreBridge.context);
        mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);

        mJSCoreBridge.invoke(mJsScreen, "configure");
        mScreenName = mJSCoreBridge.getStringOrNull(mJsScreen, "name");
        mInsets = Insets.getInsets(mJsScreen, mJSCoreBridge);

        SurveyActivity activity = (SurveyActivity) JSSurveyHost.instance.getTopActivity();
        mNativeNavigationHandler = activity;
        Context context = mNativeNavigationHandler != null ? (Context) activity : App.instance.getApplicationContext();

        createSections(context);
        createOverlays(context);
        readBackgroundProperties();
        mScrollOverscrollMode = mJSCoreBridge.getStringOrNull(mJsScreen, "scroll", mScrollOverscrollMode);
        mPreventGoingBack = mJSCoreBridge.getBoolean(mJsScreen, "preventGoingBack", mPreventGoingBack);
    }

    /**
     * Clears the old overlays and reads the JS "overlays" array. Each entry supplies a "section"
     * object and its placement. An undefined or non-array value, or a failed conversion, leaves
     * the list empty.
     */
    private void createOverlays(Context context) {
        mOverlays.clear();

        JSValue mOverlaysJsValue = this.mJSCoreBridge.get(mJsScreen, "overlays");
        if (mOverlaysJsValue != null) {
            JSBaseArray<JSValue> array;
            try {
                if (mOverlaysJsValue.isUndefined() || !mOverlaysJsValue.isArray())
                    return;
                array = mOverlaysJsValue.toJSArray();
            } catch (Exception e) {
                e.printStackTrace();
                CrashlyticsManager.INSTANCE.logException(e);
                return;
            }
            for (int i = 0; i < array.size(); i++) {
                JSObject overlay = array.get(i).toObject();
                JSValue section = this.mJSCoreBridge.get(overlay, "section");
                JSObject jsSection = section.toObject();
                Section sectionVM = SectionsFactory.sectionForJSValue(context, this, mJsScreen, jsSection, true, null);
                sectionVM.setOverlayPlacement(Section.OverlayPlacement.fromJSValue(mJSCoreBridge, overlay));
                mOverlays.add(sectionVM);
            }
        }
    }

    /**
     * Invokes the JS "processedSections" method and builds one Section per element. A JSException
     * stops the loop, leaving the sections built so far in the list.
     */
    private void createSections(Context context) {
        mSections.clear();

        try {
            JSValue mSectionsJsValue = mJSCoreBridge.invoke(mJsScreen, "processedSections");
            if (mSectionsJsValue != null && !mSectionsJsValue.isUndefined()) {
                JSBaseArray<JSValue> sectionsJsArray = mSectionsJsValue.toJSArray();
                for (int i = 0; i < sectionsJsArray.size(); i++) {

                    Section section = SectionsFactory.sectionForJSValue(context, this,
                            mJsScreen, sectionsJsArray.get(i).toObject());

                    mSections.add(section);
                }
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one source is read: drawBackground wins over backgroundImage, which wins over
     * backgroundColor. Fields are not reset first, so values from an earlier configure stay set.
     */
    private void readBackgroundProperties() {
        if (mJSCoreBridge.has(mJsScreen, "drawBackground")) {
            this.mDrawBackgroundJSFunction = mJSCoreBridge.get(mJsScreen, "drawBackground").toFunction();
        } else if (mJSCoreBridge.has(mJsScreen, "backgroundImage")) {
            this.mBackgroundImageName = mJSCoreBridge.get(mJsScreen, "backgroundImage").toString();
        } else {
            JSValue backgroundColor = mJSCoreBridge.get(mJsScreen, "backgroundColor");
            if (!backgroundColor.isUndefined()) {
                mBackgroundColor = backgroundColor.toString();
            }
        }
    }

    /**
     * Rebuilds the menu from scratch: the optional left button, the optional single system button,
     * then one item per entry in "systemButtons". It then asks the activity to redraw the menu.
     */
    protected void updateOptionMenuButtons() {
        if (mOptionsMenu == null)
            return;

        mOptionsMenu.clear();
        mLeftSystemButton = null;
        mSystemButton = null;

        // The custom action bar view is kept only when there's no title or title image but a left button caption
        if (mJSCoreBridge.has(mJsScreen, "titleImage") || mJSCoreBridge.has(mJsScreen, "title") || !mJSCoreBridge.has(mJsScreen, "systemLeftButtonCaption")) {
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // check if left screen button has been set
        String leftBtnCaption = mJSCoreBridge.getStringOrNull(mJsScreen, "systemLeftButtonCaption");
        // The left button's item is created hidden because its visible form lives in the custom
        // action bar view that createMenuItem installs.
        if (leftBtnCaption != null) {
            mLeftSystemButton = null;
            mLeftSystemButton = createMenuItem(leftBtnCaption, BUTTON_ID_SYSTEM_LEFT);
            mLeftSystemButton.setVisible(false);
        } else {
            if (mLeftSystemButton != null)
                mLeftSystemButton.setVisible(false);
        }

        String btnCaption = mJSCoreBridge.getStringOrNull(mJsScreen, "systemButtonCaption");
        if (btnCaption != null) {
            mSystemButton = null;
            mSystemButton = createMenuItem(btnCaption, BUTTON_ID_SYSTEM);
            mSystemButton.setVisible(true);
        } else {
            if (mSystemButton != null)
                mSystemButton.setVisible(false);
        }

        // Each array entry's "caption" becomes an item with id 10003 + index, so three buttons get
        // the ids 10003, 10004 and 10005.
        JSValue buttons = mJSCoreBridge.get(mJsScreen, "systemButtons");
        if (!buttons.isUndefined()) {
            mSystemButtonsArray = buttons.toJSArray();
            for (int i = 0; i < mSystemButtonsArray.size(); i++) {
                JSObject jsb = mSystemButtonsArray.get(i).toObject();
                createMenuItem(jsb.property("caption").toString(), BUTTON_ID_SYSTEM + 1 + i);
            }
        }

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Caption syntax picks the style: "((Done))" is a transparent text button with caption "Done",
     * and "[icon_close]" is a round icon button with name "icon_close". Anything else stays plain
     * text. The double-parenthesis form is tested first, and the wrapper characters (two or one on
     * each side) are stripped before the item is added.
     */
    @Nullable
    private MenuItem createMenuItem(String caption, int buttonId) {
        boolean isTransparent;
        boolean isRound;
        String originalCaption = caption;

        Matcher transparentMatcher = Pattern.compile("^\\(\\((.*)\\)\\)$").matcher(caption);
        Matcher roundMatcher = Pattern.compile("^\\[(.*)\\]$").matcher(caption);

        isTransparent = transparentMatcher.matches();
        isRound = !isTransparent && roundMatcher.matches();
        if (isTransparent || isRound)
            caption = caption.substring(isTransparent ? 2 : 1, caption.length() - (isTransparent ? 2 : 1));

        // by default add a button to right of the screen
        mOptionsMenu.add(Menu.NONE, buttonId, 0, caption);

        MenuItem menuItem = mOptionsMenu.findItem(buttonId);

        // The share icon check uses the caption with its wrappers intact, while the icon-font
        // lookup uses the stripped caption and overrides any icon already set.
        if (MiscUtils.getActionBarIconDrawableIdFromTitle(originalCaption) != null) {
            menuItem.setIcon(R.drawable.ic_share);
        }

        Integer integerId = MiscUtils.getActionBarIconDrawableIdFromAwesomeIconName(caption);
        if (integerId != null) {
            menuItem.setIcon(integerId);
        }

        float resizeImageValue = Dp.toPx(24f);

        // Color like #FF0000
        Integer mColor = mJSCoreBridge.getColorOrNull(mJsScreen, "navigationBarTintColor", Theme.sNavigationBarTintColor);

        // The left button is drawn in a custom action bar view that replaces the default title and
        // back button. The menu item itself is emptied, disabled and hidden, and clicks reach
        // systemLeftButtonAction through the custom view's listeners.
        if (buttonId == BUTTON_ID_SYSTEM_LEFT) { // left system button
            // Set custom view action bar, The default title of the action bar and back button should be removed
            View actionBarView = createAndSetCustomActionBar();

            // Set click listener to trigger the system_left_click
            setCustomActionBarLeftButtonClickListener(actionBarView);

            // Now the action bar has custom view, the menu item itself is hidden
            menuItem.setTitle("");
            menuItem.setEnabled(false);
            menuItem.setVisible(false);

            // set Icon
            if (isTransparent) { // text button
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (isRound) { // icon only
                Bitmap bitmapImage = MiscUtils.loadImageOrPDF(caption, resizeImageValue, resizeImageValue);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmapImage);
                ImageView imageButton = actionBarView.findViewById(R.id.imageButton);
                // Known names map to built-in arrow and close drawables; the light variants and
                // close are tinted with the light icon colour, and any other name shows the loaded
                // 24 dp image.
                if (caption.equals("icon_back")) {
                    imageButton.setImageResource(R.drawable.ic_arrow_back);
                } else if (caption.equals("icon_back_light") || caption.equals("icon_popup_back")) {
                    imageButton.setImageResource(R.drawable.ic_arrow_back);
                    ImageViewExtKt.tintImage(imageButton, App.instance.getColor(getActivity(), R.color.actionBarIconsLightColor));
                } else if (caption.equals("icon_close")) {
                    imageButton.setImageResource(R.drawable.ic_round_close_24);
                    // this makes it look better than the default.
                    ImageViewExtKt.tintImage(imageButton, App.instance.getColor(getActivity(), R.color.actionBarIconsLightColor));
                } else {
                    imageButton.setImageBitmap(bitmapDrawable.getBitmap());
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                // A plain text left caption is shown in the custom view's text view at 20 dp,
                // tinted when a colour is available; with no action bar the item is returned
                // without this styling.
                if (actionBarView == null)
                    return menuItem;

                TextView titleTextView = actionBarView.findViewById(R.id.textView);
                titleTextView.setText(caption);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(20f));
                titleTextView.setPadding(0, 0, 30, 0);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (mColor != null) titleTextView.setTextColor(mColor);
            }

        } else { // Right side actions
            // Show as text button
            if (isTransparent) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            } // show as icon only
            else if (isRound) {
                // Round right-side captions become 24 dp icons always shown in the bar;
                // "icon_close" uses the built-in close drawable tinted with the light icon colour.
                Bitmap bitmapImage = MiscUtils.loadImageOrPDF(caption, resizeImageValue, resizeImageValue);
                BitmapDrawable mIcon = new BitmapDrawable(getResources(), bitmapImage);
                if (caption.equals("icon_close")) {
                    // this makes it look better than the default.
                    menuItem.setIcon(R.drawable.ic_round_close_32);
                    menuItem.getIcon().setTint(App.instance.getColor(getActivity(), R.color.actionBarIconsLightColor));
                } else {
                    menuItem.setIcon(mIcon);
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                // A tinted text caption uses a custom TextView as the item's action view. Because
                // the view replaces the item's own click handling, its listener performs the
                // item's action, which routes back to onOptionsItemSelected.
                if (mColor != null) {
                    TextView t = new TextView(getActivity());
                    t.setText(caption);
                    t.setTextColor(mColor);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(20f));
                    t.setPadding(0, 0, 30, 0);

                    menuItem.setActionView(t);
                    t.setOnClickListener(v -> mOptionsMenu.performIdentifierAction(menuItem.getItemId(), 0));
                }

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return menuItem;
    }

    /**
     * The image and the text of the custom bar both call the JS "systemLeftButtonAction"; a null
     * view is ignored.
     */
    private void setCustomActionBarLeftButtonClickListener(View actionBarView) {
        if (actionBarView == null)
            return;

        ImageView imageButton = actionBarView.findViewById(R.id.imageButton);
        TextView titleTextView = actionBarView.findViewById(R.id.textView);

        // Set onclick listener on them
        View.OnClickListener listener = view -> mJSCoreBridge.invoke(mJsScreen, "systemLeftButtonAction");
        imageButton.setOnClickListener(listener);
        titleTextView.setOnClickListener(listener);

    }

    private void alignActionBarLeftButton(String type, BitmapDrawable imageDrawable, String imageName, TextView titleTextView, String title) {

        View actionBarView = createAndSetCustomActionBar();
        if (actionBarView == null)
            return;

        ImageView imageButton = actionBarView.findViewById(R.id.imageButton);
        TextView textView = actionBarView.findViewById(R.id.textView);

        setCustomActionBarLeftButtonClickListener(actionBarView);

        if (type.equals("image")) {
            imageButton.setImageDrawable(imageDrawable);
        } else if (type.equals("fontAwesome")) {
            LogManager.logError("The image of the left button of the action bar isn't found");
        } else {
            if (titleTextView != null) {
                textView.setText(titleTextView.getText());
                textView.setTextColor(titleTextView.getTextColors());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(20f));
                textView.setPadding(0, 0, 30, 0);
            } else {
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(20f));
                textView.setPadding(0, 0, 30, 0);
            }
        }
    }

    /**
     * Inflates a fresh custom view on each call and installs it in place of any earlier one, so
     * only listeners set on the returned view stay active. Returns null when there is no action
     * bar.
     */
    private View createAndSetCustomActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return  null;

        actionBar.setDisplayShowCustomEnabled(true);
        View actionBarView = LayoutInflater.from(getContext()).inflate(R.layout.action_bar, null);

        actionBar.setCustomView(actionBarView);

        return actionBarView;
    }

    /**
     * The title is refreshed and the menu cleared and stored before the buttons are built; for an
     * unconfigured screen the menu stays empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String log_message = "Fragment lifecycle >  Screen.onCreateOptionsMenu of screen: " + mScreenName;

        LogManager.log(log_message);

        setActionBarTitleOrTitleImage();
        menu.clear();
        mOptionsMenu = menu;
        if (mJsScreen == null) {
            return;
        }
        updateOptionMenuButtons();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fixed ids call the JS button actions by name. Higher ids index into systemButtons: id 10004
     * gives index 10004 - 10002 - 1 = 1, whose "action" function is called with the JS screen as
     * this.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == BUTTON_ID_SYSTEM) {
            this.mJSCoreBridge.invoke(mJsScreen, "systemButtonAction");
            return true;
        } else {
            if (item.getItemId() == BUTTON_ID_SYSTEM_LEFT) {
                this.mJSCoreBridge.invoke(mJsScreen, "systemLeftButtonAction");
                return true;
            } else {
                if (item.getItemId() > BUTTON_ID_SYSTEM && mSystemButtonsArray != null) {
                    int index = item.getItemId() - BUTTON_ID_SYSTEM - 1;
                    JSObject config = mSystemButtonsArray.get(index).toObject();
                    JSFunction jsf = config.property("action").toFunction();
                    this.mJSCoreBridge.call(jsf, mJsScreen, new Object[]{});
                    return true;
                } else
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Asks the navigation handler to replace the current screen with this one; it requires
     * configureScreen to have set the handler.
     */
    public void replaceScreen() {
        mNativeNavigationHandler.replaceScreen(this);
    }

    /**
     * When a tab bar screen is on top, or hosts this screen as its navigation handler, it handles
     * back within its tabs; otherwise the activity's normal back handling runs.
     */
    public void goBackAnimated() {
        if (mSurveyActivity.mTopScreen instanceof TabBarScreen) {
            // Let the tab bar screen handle going back inside its own tabs.
            mSurveyActivity.mTopScreen.handleBackPressed();
        } else if (mNativeNavigationHandler instanceof TabBarScreen) {
            ((TabBarScreen) mNativeNavigationHandler).handleBackPressed();
        } else {
            mSurveyActivity.onBackPressed();
        }
    }

    /**
     * Animates the scroll view's "scrollY" property from its current value to the target over 500
     * ms, or jumps there directly when animated is false.
     */
    public void setScrollOffsetYInPxAnimated(int scrollOffsetYInPx, Boolean animated) {
        if (animated) {
            ObjectAnimator animation = ObjectAnimator.ofInt(mScrollView, "scrollY", scrollOffsetYInPx);
            animation.setDuration(500); // 0.5 seconds
            animation.start();
        } else
            mScrollView.setScrollY(scrollOffsetYInPx);
    }

    public float getScrollOffsetXInPx() {
        return mScrollView.getScrollX();
    }

    public float getScrollOffsetYInPx() {
        return mScrollView.getScrollY();
    }

    @Override
    public View getScrollView() {
        return mScrollView;
    }

    /**
     * Screen insets in pixels, already converted from the JS dp values, with read-only access for
     * each side.
     */
    public static class Insets {
        private final float mTop;
        private final float mRight;
        private final float mBottom;
        private final float mLeft;

        public Insets(float top, float right, float bottom, float left) {
            mTop = top;
            mRight = right;
            mBottom = bottom;
            mLeft = left;
        }

        public float getLeft() {
            return mLeft;
        }

        public float getTop() {
            return mTop;
        }

        public float getBottom() {
            return mBottom;
        }

        public float getRight() {
            return mRight;
        }

        /**
         * Returns null when "insets" is missing or not an object. Each side defaults to 0 dp and
         * is converted to pixels; for example {top: 10} at density 3 gives top 30 px and 0 for the
         * other sides. The constructor order is top, right, bottom, left.
         */
        public static Insets getInsets(JSObject jsScreen, JSCoreBridge jsCoreBridge) {
            JSValue insetsValue = jsCoreBridge.get(jsScreen, "insets");
            if (insetsValue.isUndefined() || !insetsValue.isObject())
                return null;

            JSObject insetsJSObject = insetsValue.toObject();
            float left = Dp.toPx(jsCoreBridge.getFloat(insetsJSObject, "left", 0f));
            float right = Dp.toPx(jsCoreBridge.getFloat(insetsJSObject, "right", 0f));
            float top = Dp.toPx(jsCoreBridge.getFloat(insetsJSObject, "top", 0f));
            float bottom = Dp.toPx(jsCoreBridge.getFloat(insetsJSObject, "bottom", 0f));

            return new Insets(top, right, bottom, left);
        }
    }

    /**
     * The native methods the JS screen can call on its proxy; ScreenProxy registers exactly these
     * through proxyMethods.
     */
    interface ScreenJsExport extends JsExport {
        void updateSystemButtonsAnimated(Boolean animated);

        void goBackAnimated();

        void replace();

        void advance();

        float scrollOffsetX();

        float scrollOffsetY();

        void setScrollOffsetYAnimated(Double scrollOffsetPx, Boolean animated);

        void setFirstResponder();

        JSValue sectionBounds(JSObject jsSection);
    }

    /**
     * A non-static inner class, so each JS call runs against the fields of the Screen that created
     * it.
     */
    public class ScreenProxy extends JSObject implements ScreenJsExport {
        public ScreenProxy(JSContext ctx) throws JSException {
            super(ctx);
            mJSCoreBridge.proxyMethods(this, ScreenJsExport.class);
        }

        @Override
        public void updateSystemButtonsAnimated(Boolean animated) {
            updateOptionMenuButtons();
        }

        @Override
        public void goBackAnimated() {
            Screen.this.goBackAnimated();
        }

        @Override
        public void replace() {
            replaceScreen();
        }

        /**
         * Lets JS move past this screen through the navigation handler, passing its own JS screen
         * object.
         */
        @Override
        public void advance() {
            mNativeNavigationHandler.advance(mJsScreen);
        }

        /**
         * Both scroll offsets are converted from pixels to dp before being returned to JS.
         */
        @Override
        public float scrollOffsetX() {
            return Px.toDp(getScrollOffsetXInPx());
        }

        @Override
        public float scrollOffsetY() {
            return Px.toDp(getScrollOffsetYInPx());
        }

        @Override
        public void setScrollOffsetYAnimated(Double scrollOffsetDp, Boolean animated) {
            LogManager.log(String.format("setScrollOffsetYAnimated is called for screen: %s, scrollY = %s dp", mScreenName, scrollOffsetDp));
            float scrollOffsetPx = Dp.toPx(scrollOffsetDp);
            setScrollOffsetYInPxAnimated((int) scrollOffsetPx, animated);
        }

        @Override
        public void setFirstResponder() {
            // Not needed on Android
        }

        /**
         * Looks through the top-level sections first and, for container sections, their nested
         * sections; the first match wins. Its top and bottom are measured relative to this
         * fragment's view and returned in dp, for example y 300 px and height 150 px at density 2
         * give top 150 and bottom 225. It returns null when no section matches.
         */
        @Override
        public JSValue sectionBounds(JSObject widgetOrSection) {
            JSObject sectionBounds = new JSObject(widgetOrSection.getContext());
            Section sectionWanted = null;
            for (Section section : mSections) {
                if (section.isJsSectionEqualToJSSection(widgetOrSection)) {
                    sectionWanted = section;
                    break;
                } else {
                    if (section instanceof ContainerSection) {
                        sectionWanted = ((ContainerSection) section).getSectionOfSubJSSection(widgetOrSection);
                        if (sectionWanted != null) {
                            break;
                        }
                    }
                }
            }
            if (sectionWanted != null) {
                Point location = ViewExtKt.getLocationRelativeToView(sectionWanted.getSectionView(), Screen.this.getView());

                float topPX = location.y;

                float bottomPX = topPX + sectionWanted.getSectionView().getHeight();

                sectionBounds.property("top", Px.toDp(topPX));
                sectionBounds.property("bottom", Px.toDp(bottomPX));

                return sectionBounds;
            }
            return null;
        }
    }

    /**
     * The JS lifecycle calls as sent; isAppear and isDisappear group them into pairs so repeated
     * appear or disappear dispatches can be skipped.
     */
    enum ScreenDispatchedLifecycleState {
        WILL_APPEAR,
        DID_APPEAR,
        WILL_DISAPPEAR,
        DID_DISAPPEAR;

        public boolean isAppear() {
            return this == WILL_APPEAR || this == DID_APPEAR;
        }

        public boolean isDisappear() {
            return this == WILL_DISAPPEAR || this == DID_DISAPPEAR;
        }
    }
}
