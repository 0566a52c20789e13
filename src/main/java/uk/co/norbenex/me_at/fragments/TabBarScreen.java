/*
 * Hosts a tab bar screen whose tabs, colours and fonts come from a JavaScript screen object, and
 * keeps one stack of child screens per tab inside a child fragment container. configureScreen must
 * run first: it reads the bar settings, builds the Tab entries and creates the root screen of the
 * initial tab. onCreateView then inflates the layout, and initializeTabsHolderView mounts that
 * root and builds either the built-in tab strip or a custom section bar. Navigation from children
 * arrives through advance, replaceScreen and handleBackPressed, which push, swap or pop on the
 * selected tab's stack, while tab clicks and the JS proxy call
 * switchToTabResettingNavigationStack. mJsScreen tracks the visible child's JS object, while
 * mJSParentScreen keeps the tab bar's own.
 */
package uk.co.norbenex.me_at.fragments;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Size;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.ScreenFactory;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.interfaces.NativeNavigationHandler;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.managers.TestManager;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.sections.Section;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.FontUtils;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

/**
 * Screens created here get this instance as their NativeNavigationHandler, so navigation calls
 * from child screens land here instead of on the activity.
 */
public class TabBarScreen extends Screen implements NativeNavigationHandler {

    /**
     * Each tab title maps to a stack of screens whose bottom is the tab's root screen and whose
     * top is the one shown. Stacks are created lazily, and entries are keyed by title, so two tabs
     * with the same title share one entry and the later one overwrites the earlier.
     */
    public Map<String, Stack<Screen>> mScreenStacksMap = new HashMap<>();
    /**
     * Holds the previously selected title only during a tab switch, so the old tab's top screen
     * can be hidden.
     */
    public String mOldSelectedTabName = null;
    public String mSelectedTabName;

    /**
     * Filled only when the built-in strip is built, in tab order, so an index into it matches an
     * index into mTabs.
     */
    private final ArrayList<View> mTabsViews = new ArrayList<>();
    private final int BADGE_SIZE_PX = Dp.toPxAsInt(18.0);

    //region Bar customisation properties
    private final int BAR_FONT_SIZE_DEFAULT_DP = 12;
    private final int TAB_ICON_SIZE_DEFAULT_PX = Dp.toPxAsInt(20.0);

    /**
     * Stays at 12 unless configureScreen reads barFontSize. It is converted to pixels when the
     * titles are styled.
     */
    private float mBarFontSizeDp = BAR_FONT_SIZE_DEFAULT_DP;
    private Typeface mBarTypeface;
    /**
     * Bar-wide text colours read in configureScreen. Tab falls back to them when a tab has no
     * colour of its own, which is why they must be read before the tabs are built.
     */
    private Integer mBarTextColor;
    private Integer mBarSelectedTextColor;
    private int mBarTextOffset = -2;
    /**
     * Background of the built-in strip and of unselected tab cells. It defaults to the theme
     * accent unless barTintColor is set.
     */
    private int mBarTintColor = Theme.sAccentColor;
    /**
     * Passed as the target size when tab images are loaded, and read by the Tab constructor.
     */
    private final float mTabIconSize = TAB_ICON_SIZE_DEFAULT_PX;
    /**
     * When null, tabs get no selected-state background at all.
     */
    private Integer mSelectedItemBackgroundColor;
    //endregion

    private Tab[] mTabs;
    private LinearLayout mTabsHolderView;
    private ViewGroup mTabContentLayout;
    private ImageView mImageViewShadow;
    private View mAlreadyCreatedView;
    /**
     * The tab bar's own JS object. It is kept apart from mJsScreen, which advance,
     * handleBackPressed and tab switches overwrite with the visible child's object. JS callbacks
     * and settings such as screens and initialTab are read from this field.
     */
    private JSObject mJSParentScreen;
    private Section mCustomTabBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogManager.log("Fragment lifecycle >  \uD83D\uDC77 TabBarScreen.onCreateView");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  \uD83D\uDC77 TabBarScreen.onCreateView");
        // A re-created fragment reuses its first view, so tabs and child fragments are not built a
        // second time.
        if (mScreenView != null) {
            String screenViewCreatedAlreadyLog = "Fragment lifecycle >  \uD83D\uDC77 Screen.onCreateView of screen: "
                    + mScreenName + " * Cached view will be returned *";
            LogManager.log(screenViewCreatedAlreadyLog);
            CrashlyticsManager.INSTANCE.logMessage(screenViewCreatedAlreadyLog);
            return mScreenView;
        }

        mScreenView = inflater.inflate(R.layout.tabbabr_screen_layout, container, false);
        // Without a JS screen there is nothing to configure, so the activity is finished and the
        // bare inflated view is returned. mJSParentScreen stays null, which onResume also checks.
        if (mJsScreen == null) {
            LogManager.log("Fragment cleared because of memory pressure, mJsScreen = null, the activity will be destroyed!");
            final FragmentActivity currentActivity = getActivity();
            if (currentActivity != null) {
                currentActivity.finish();
            }
            return mScreenView;
        }
        // Must be set before initializeTabsHolderView, which reads tabBarShadow, customTabBar,
        // screens and initialTab from it.
        mJSParentScreen = mJsScreen;
        mTabsHolderView = mScreenView.findViewById(R.id.fragmentTabHost);
        mImageViewShadow = mScreenView.findViewById(R.id.imageViewShadow);
        mTabContentLayout = mScreenView.findViewById(R.id.tabContent);

        // The tab strip holder takes the configured tint before any tab cell is added.
        mTabsHolderView.setBackgroundColor(mBarTintColor);
        initializeTabsHolderView();

        View relativeLayoutTestPanel = mScreenView.findViewById(R.id.layoutForTesting);
        mScreenView.findViewById(R.id.textViewTestGetDetails).setOnClickListener(view -> {
        });
        TextView textViewTestPlay = mScreenView.findViewById(R.id.textViewTestPlay);
        textViewTestPlay.setOnClickListener(view -> TestManager.INSTANCE.starAudioPlayer());
        mScreenView.findViewById(R.id.textViewTestPause).setOnClickListener(view -> {
            TestManager.INSTANCE.getAudioPlayer().pause();
        });
        mScreenView.findViewById(R.id.textViewTestStop).setOnClickListener(view -> {
            TestManager.INSTANCE.getAudioPlayer().stop();
        });
        mScreenView.findViewById(R.id.textViewTestSeekForward).setOnClickListener(view -> {
            App.instance.preferences.putString("testStringKey", "Sam:)");
        });
        mScreenView.findViewById(R.id.testView).setOnClickListener(view -> {
            LogManager.log("testStringKey = " + App.instance.preferences.getString("testStringKey"));
        });
        View testingView = mScreenView.findViewById(R.id.testView);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TestManager.INSTANCE.getAudioPlayer() != null) {
                    int percent = (int) (TestManager.INSTANCE.getAudioPlayer().getProgress() * 100);
                    textViewTestPlay.setText("Play\n" + percent + " %");
                    LogManager.log("TIMING: \n" +
                            "progress = " + TestManager.INSTANCE.getAudioPlayer().getProgress() +
                            "\nduration = " + TestManager.INSTANCE.getAudioPlayer().getDurationInSeconds() +
                            "\ncurrent time = " + TestManager.INSTANCE.getAudioPlayer().getCurrentTimeInSeconds() +
                            "\nremaining time = " + TestManager.INSTANCE.getAudioPlayer().getRemainingTimeInSeconds() +
                            "\nisPlaying" + " = " + TestManager.INSTANCE.getAudioPlayer().isPlaying());
                }
                testingView.postDelayed(this, 1000);
            }
        };

        testingView.postDelayed(runnable, 1000);
        relativeLayoutTestPanel.setVisibility(View.GONE);
        return mScreenView;
    }

    private static void bringViewToFront(View view) {
        view.bringToFront();
    }

    @Override
    public void onStart() {
        LogManager.log("Fragment lifecycle >  TabBarScreen.onStart");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  TabBarScreen.onStart");

        super.onStart();
    }

    @Override
    public void onResume() {
        LogManager.log("Fragment lifecycle >  TabBarScreen.onResume");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  TabBarScreen.onResume");
        super.onResume();
        // Covers a fragment that resumes without ever getting its parent JS screen, for example
        // after the early return in onCreateView, by closing the activity.
        if (mJSParentScreen == null && getActivity() != null) {
            try {
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //region TabBarScreen Navigation
    public Screen addScreenToStacks(JSValue jsScreen) {
        // Builds the next screen from the JS value and pushes it onto the selected tab's stack. It
        // does not add the fragment; the caller commits that in its own transaction.
        Screen screen = MiscUtils.getNextScreenForScreen(jsScreen, (SurveyActivity) JSSurveyHost.instance.getTopActivity());
        // Routes the new screen's own navigation back to this tab bar.
        screen.mNativeNavigationHandler = this;
        mScreenStacksMap.get(mSelectedTabName).add(screen);
        return screen;
    }

    @Override
    public void refreshElements() {
        // Refreshing is delegated to whatever screen is on top of the selected tab's stack.
        mScreenStacksMap.get(mSelectedTabName).peek().refreshElements();
    }

    @Override
    public void advance(JSObject jsScreen) {
        // Captured before the push, so this is the screen that was visible until now.
        final Screen toHideFragment = mScreenStacksMap.get(mSelectedTabName).peek();
        final Screen screen = addScreenToStacks(jsScreen);
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(toHideFragment);
        // The outgoing screen is told it is invisible before the transaction commits.
        toHideFragment.onScreenInvisible();
        bindScreenTransition(screen.mJsScreen, transaction);
        transaction.add(R.id.tabContent, screen);
        // From here on, visibleScreen and other readers of mJsScreen see the newly pushed child.
        mJsScreen = screen.mJsScreen;
        transaction.commitAllowingStateLoss();
        // Runs the commit at once, so the new fragment is attached when advance returns.
        getChildFragmentManager().executePendingTransactions();
    }
    //endregion

    //region Helper Methods
    private void initializeTabsHolderView() {
        // Screen width sizes the custom section and divides the built-in strip into equal tab
        // cells.
        final Size screenSize = ScreenUtils.getScreenSize(requireActivity());
        // configureScreen set mSelectedTabName from this same index, so tabIndex and startIndex
        // below normally agree.
        final int tabIndex = getInitialSelectedTabIndex();

        String shadowUrl = mJSCoreBridge.getStringOrNull(mJSParentScreen, "tabBarShadow");
        // With a shadow image the shadow view shows it as its background. Without one, the shadow
        // view becomes a 1 dp gray line.
        if (shadowUrl != null) {
            final Bitmap shadowBitmap = MiscUtils.loadImageOrPDF(shadowUrl, null, null);
            final BitmapDrawable shadowDrawable = new BitmapDrawable(getResources(), shadowBitmap);
            mImageViewShadow.setBackground(shadowDrawable);
        } else {
            ViewExtKt.updateHeight(mImageViewShadow, Dp.toPxAsInt(1.0d));
            mImageViewShadow.setBackgroundColor(Color.GRAY);
        }

        final JSValue jsCustomTabBar = mJSCoreBridge.get(mJSParentScreen, "customTabBar");
        // A customTabBar that is absent or undefined leaves mCustomTabBar null, which selects the
        // built-in strip further down.
        if (jsCustomTabBar != null && !jsCustomTabBar.isUndefined()) {
            mCustomTabBar = SectionsFactory.sectionForJSValue(getContext(), this, mJsScreen, jsCustomTabBar.toObject(), false, Float.valueOf((float) screenSize.getWidth()));
        }

        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        int startIndex = getIndexOfTabName(mSelectedTabName);
        // With a null jsScreen this does nothing when configureScreen already built the root;
        // otherwise it builds it from the screens array.
        createScreenIfNotFoundAndAddItToScreenStackMap(startIndex, null);
        // The root is tagged with the tab title, so isRootFragmentAdded can find it later by that
        // tag.
        transaction.add(R.id.tabContent, mScreenStacksMap.get(mSelectedTabName).peek(), mTabs[startIndex].mTitle);
        transaction
                .commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        if (mCustomTabBar == null) {
            final GradientDrawable tabSelectedDrawable = (GradientDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.tabselected);
            // With no selected colour, 0 is set here, and the selected state is also left out of
            // each cell's drawable below.
            tabSelectedDrawable.setColor(mSelectedItemBackgroundColor != null ? mSelectedItemBackgroundColor : 0);
            final GradientDrawable tabNormalDrawable = (GradientDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.tannormal);
            tabNormalDrawable.setColor(mBarTintColor);
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < mTabs.length; ++i) {
                final Tab tab = mTabs[i];
                final View tabIndicator = inflater.inflate(R.layout.tabhost_tab, mTabsHolderView, false);
                // Each cell gets an equal share of the screen width, by integer division. For
                // example, 1080 px over 4 tabs gives 270 px per cell, and over 7 tabs gives 154
                // px, leaving 2 px unused.
                tabIndicator.setLayoutParams(new LinearLayout.LayoutParams(screenSize.getWidth() / mTabs.length, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The title tag is how mTabOnClickListener maps a clicked cell back to its tab
                // index.
                tabIndicator.setTag(tab.mTitle);
                final StateListDrawable selectableTabDrawable = new StateListDrawable();
                if (mSelectedItemBackgroundColor != null) {
                    // The selected state is added before the wildcard because a StateListDrawable
                    // uses the first state that matches.
                    selectableTabDrawable.addState(new int[]{android.R.attr.state_selected}, tabSelectedDrawable);
                }
                selectableTabDrawable.addState(StateSet.WILD_CARD, tabNormalDrawable);
                tabIndicator.setBackground(selectableTabDrawable);

                final ImageView tabIconImageView = tabIndicator.findViewById(R.id.tabIcon);
                ViewExtKt.updateWidthAndHeight(tabIconImageView, TAB_ICON_SIZE_DEFAULT_PX, TAB_ICON_SIZE_DEFAULT_PX);
                // With a selected image, the icon swaps through a state list. Otherwise one image
                // serves both states.
                if (tab.mSelectedImage != null) {
                    final StateListDrawable tabIconDrawable = new StateListDrawable();
                    tabIconDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(getResources(), tab.mSelectedImage));
                    tabIconDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), tab.mImage));
                    tabIconImageView.setImageDrawable(tabIconDrawable);
                } else {
                    tabIconImageView.setImageBitmap(tab.mImage);
                }

                final ImageView badgeIconImageView = tabIndicator.findViewById(R.id.badgeIcon);
                ViewExtKt.updateWidthAndHeight(badgeIconImageView, BADGE_SIZE_PX, BADGE_SIZE_PX);
                final TextView badgeNumberTextView = tabIndicator.findViewById(R.id.badgeNumber);
                // The badge number uses the bar typeface. The badge stays hidden until
                // setBadgeCountForIndex shows it.
                badgeNumberTextView.setTypeface(mBarTypeface);

                final TextView tabTitleTextView = tabIndicator.findViewById(R.id.tabTitle);
                tabTitleTextView.setTypeface(mBarTypeface);
                // Size is converted from dp to pixels here and set in pixel units, so no further
                // scaling is applied by the TextView.
                tabTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dp.toPx(mBarFontSizeDp));
                tabTitleTextView.setText(tab.mTitle);
                // Selected text colour applies only when the tab has one, from the tab itself or
                // from barSelectedTextColor.
                if (tab.mSelectedTextColor != null) {
                    final ColorStateList tabTextColor = new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_selected}, StateSet.WILD_CARD},
                            new int[]{tab.mSelectedTextColor, tab.mTextColor});
                    tabTitleTextView.setTextColor(tabTextColor);
                } else {
                    tabTitleTextView.setTextColor(tab.mTextColor);
                }
                tabIndicator.setOnClickListener(mTabOnClickListener);
                mTabsViews.add(tabIndicator);
                mTabsHolderView.addView(tabIndicator);
            }
            // Marks the initial tab's cell selected, which drives its background, icon and title
            // colour states.
            mTabsHolderView.getChildAt(tabIndex).setSelected(true);

        } else {
            final View customTabBarView = mCustomTabBar.getSectionView();
            // A generated id lets the RelativeLayout rules below place other views above this
            // view.
            customTabBarView.setId(View.generateViewId());
            final ViewGroup.LayoutParams localLayoutParams = customTabBarView.getLayoutParams();
            final int layoutParamsHeight;
            final int layoutParamsWidth;
            // The section's own layout size is kept when it has one. Otherwise it spans the width
            // and wraps its height.
            if (localLayoutParams != null) {
                layoutParamsWidth = localLayoutParams.width;
                layoutParamsHeight = localLayoutParams.height;
            } else {
                layoutParamsWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParamsHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(layoutParamsWidth, layoutParamsHeight);
            ((RelativeLayout) this.mScreenView).addView(customTabBarView, relativeLayoutParams);
            // The custom bar is pinned to the bottom, with the shadow and tab content placed above
            // it, and the built-in strip is hidden.
            ViewExtKt.alightParentBottomIs(customTabBarView, true);
            ViewExtKt.above(mImageViewShadow, customTabBarView);
            ViewExtKt.above(mTabContentLayout, customTabBarView);
            mTabsHolderView.setVisibility(View.GONE);
        }
    }

    //region Interfaces Methods

    @Override
    public void configureScreen() {
        LogManager.log("Fragment lifecycle >  TabBarScreen.configureScreen");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  TabBarScreen.configureScreen");
        // The proxy is attached to the JS screen before its configure function is invoked.
        mScreenProxy = new TabBarProxy(mJSCoreBridge.context);
        mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);
        mJSCoreBridge.invoke(mJsScreen, "configure");
        // Configuration reads from mJsScreen, which at this point is the tab bar's own object.
        mJSParentScreen = mJsScreen;
        mScreenName = mJSCoreBridge.get(mJsScreen, "name").toString();
        mNativeNavigationHandler = (SurveyActivity) JSSurveyHost.instance.getTopActivity();

        //region Customise the bar views
        mBarTypeface = FontUtils.getFont(Theme.sRegularFont);
        if (!mJSCoreBridge.get(mJsScreen, "barFont").isUndefined()) {
            mBarTypeface = FontUtils.getFont(mJSCoreBridge.get(mJsScreen, "barFont").toString());
        }
        if (!mJSCoreBridge.get(mJsScreen, "barFontSize").isUndefined()) {
            // The size is truncated to a whole number, so 13.5 becomes 13.
            mBarFontSizeDp = mJSCoreBridge.get(mJsScreen, "barFontSize").toNumber().intValue();
        }
        mBarTextColor = mJSCoreBridge.getColorOrNull(mJsScreen, "barTextColor");
        mBarSelectedTextColor = mJSCoreBridge.getColorOrNull(mJsScreen, "barSelectedTextColor");
        // The current values serve as fallbacks, so an unset barTextOffset keeps -2 and an unset
        // barTintColor keeps the theme accent.
        mBarTextOffset = mJSCoreBridge.getFloatOrNull(mJsScreen, "barTextOffset", (float) mBarTextOffset).intValue();
        mBarTintColor = mJSCoreBridge.getColorOrNull(mJsScreen, "barTintColor", Integer.valueOf(mBarTintColor));

        mSelectedItemBackgroundColor = mJSCoreBridge.getColorOrNull(mJsScreen, "selectedItemBackgroundColor", mSelectedItemBackgroundColor);

        //endregion
        final JSBaseArray screens = mJSCoreBridge.get(mJsScreen, "tabs").toJSArray();
        mTabs = new Tab[screens.size()];
        for (int i = 0; i < mTabs.length; ++i) {
            mTabs[i] = new Tab(((JSValue) screens.get(i)).toObject());
        }
        int initialSelectedTabIndex = getInitialSelectedTabIndex();
        // The selected title is set before the stack is created, so the selected tab's root exists
        // by the time onCreateView mounts it.
        mSelectedTabName = mTabs[initialSelectedTabIndex].mTitle;
        try {
            // A JSException while building the first root is caught and printed, so configuration
            // still goes on to read preventGoingBack.
            createScreenIfNotFoundAndAddItToScreenStackMap(initialSelectedTabIndex, null);
        } catch (JSException e) {
            e.printStackTrace();
        }
        mPreventGoingBack = mJSCoreBridge.get(mJsScreen, "preventGoingBack").toBoolean();
    }

    @Override
    public boolean handleBackPressed() {
        LogManager.log("Fragment lifecycle >  TabBarScreen.handleBackPressed");
        // When set, the tab bar consumes every back press and nothing is popped.
        boolean preventGoingBack = mPreventGoingBack;
        if (preventGoingBack) {
            return true;
        }
        // A single screen is the tab's root, so nothing is left to pop.
        if (mScreenStacksMap.get(mSelectedTabName).size() == 1) {
            // Return false to let the Activity decide what to do
            // with the back button. It's the first fragment stack in this TabBarScreen.
            return false;
        }
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Pop first, then peek, so toAddFragment is the screen that was under the removed top.
        final Screen toRemoveFragment = mScreenStacksMap.get(mSelectedTabName).pop();
        final Screen toAddFragment = mScreenStacksMap.get(mSelectedTabName).peek();
        bindScreenTransition(toAddFragment.mJsScreen, transaction);
        transaction.remove(toRemoveFragment);
        transaction.show(toAddFragment);

        mJsScreen = toAddFragment.mJsScreen;
        // The revealed screen is told it is visible before the commit, just as advance notifies
        // the hidden screen before its commit.
        toAddFragment.onScreenVisible();
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        // The back press was handled inside the tab's own stack.
        return true;
    }
    //endregion

    //region Tabs Management
    private JSObject getScreenJsObject(int tabIndex) {
        // Root screens come from the screens array, at the same index as the tab in the tabs
        // array.
        return ((JSValue) mJSCoreBridge.get(mJSParentScreen, "screens").toJSArray().get(tabIndex)).toObject();
    }

    private int getInitialSelectedTabIndex() {
        int index = mJSCoreBridge.has(mJSParentScreen, "initialTab")
                ? mJSCoreBridge.get(mJSParentScreen, "initialTab").toNumber().intValue()
                : 0;
        // An out-of-range initialTab falls back to the first tab. For example, initialTab 5 with 3
        // tabs gives 0.
        if (index < 0 || index >= mTabs.length) {
            index = 0;
        }
        return index;
    }

    private void createScreenIfNotFoundAndAddItToScreenStackMap(int tabIndex, @Nullable JSObject jsScreen) {
        // With no tabs there is nothing to create.
        if (mTabs.length == 0) {
            return;
        }
        // An index at or past the tab count is treated as tab 0, matching the clamp in
        // switchToTabResettingNavigationStack.
        if (tabIndex >= mTabs.length) {
            tabIndex = 0;
        }
        final Tab tab = mTabs[tabIndex];
        // A root is created at most once per tab. Later calls leave the existing stack untouched.
        if (tab.mInitialScreen == null) {
            final JSObject tabJsScreen = jsScreen != null ? jsScreen : getScreenJsObject(tabIndex);
            final Stack<Screen> stack = new Stack<>();
            final Screen newScreen = ScreenFactory.createScreenFromJS(tabJsScreen, mSurveyActivity);
            newScreen.mNativeNavigationHandler = this;
            // These flags mark the new screen as the root of its tab at this index.
            newScreen.mRootScreenInTabBarScreen = true;
            newScreen.mIndexOfScreenInTabBarScreen = tabIndex;
            stack.add(newScreen);
            tab.mInitialScreen = newScreen;
            mScreenStacksMap.put(tab.mTitle, stack);
        }
    }

    public boolean isIndexTheSelectedIndex(Integer clickedIndex) {
        // clickedIndex is unboxed for the comparison. A title that is not found gives -1, which
        // matches no valid index.
        return getIndexOfTabName(mSelectedTabName) == clickedIndex;
    }

    private int getIndexOfTabName(String title) {
        for (int i = 0; i < mTabs.length; ++i) {
            if (title.equals(mTabs[i].mTitle)) {
                return i;
            }
        }
        // A missing title is logged, and -1 is returned to the caller.
        LogManager.logError("Can't get index of tab " + title + " in TabBarScreen!");
        return -1;
    }

    View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the tab title set when the cell was built.
            String name = (String) view.getTag();
            int index = getIndexOfTabName(name);
            // A click switches without resetting, so the tab reopens at whatever screen was on top
            // of its stack.
            switchToTabResettingNavigationStack(index, false);
            // Tell the JS side which tab was selected.
            JSCoreBridge.getInstance().invoke(mJSParentScreen, "didSelectTabWithIndex", Double.valueOf(index));
        }
    };

    @Override
    public void replaceScreen(Screen screen) {
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The current top is hidden by advance, which pushes the replacement, and is then taken
        // off the stack and removed.
        final Screen toRemoveFragment = mScreenStacksMap.get(mSelectedTabName).peek();
        advance(screen.mJsScreen);
        mScreenStacksMap.get(mSelectedTabName).remove(toRemoveFragment);
        transaction.remove(toRemoveFragment);
        // This separate transaction only removes the old fragment. Its commit is not run at once,
        // unlike the commits in advance.
        transaction.commit();
    }

    public void setBadgeCountForIndex(int badge, int index) {
        final View view = mTabsViews.get(index);
        final ImageView badgeImageView = view.findViewById(R.id.badgeIcon);
        final TextView badgeTextView = view.findViewById(R.id.badgeNumber);
        if (badge > 0) {
            // Counts of 100 or more are capped in the text: 100 shows as 99+, while 42 shows as
            // 42.
            String badgeTxt = badge >= 100 ? "99+" : String.valueOf(badge);

            badgeImageView.setVisibility(View.VISIBLE);
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(badgeTxt);
        } else {
            // Zero or negative counts hide the badge. INVISIBLE keeps its space, so the cell
            // layout does not shift.
            badgeImageView.setVisibility(View.INVISIBLE);
            badgeTextView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isRootFragmentAdded(int tabIndex) {
        // A root fragment is looked up by its tab title, the tag it was added with.
        String rootFragmentTag = getTagOfRootFragment(tabIndex);
        Fragment rootFragment = getChildFragmentManager().findFragmentByTag(rootFragmentTag);
        return rootFragment != null;
    }

    private String getTagOfRootFragment(int tabIndex) {
        return mTabs[tabIndex].mTitle;
    }

    public JSObject switchToTabResettingNavigationStack(float newTabIndex, Boolean reset) {
        LogManager.log("switchToTabResettingNavigationStack called for index = " + newTabIndex + ",reset = " + reset + ", mTabs.length = " + mTabs.length);
        androidx.fragment.app.FragmentTransaction transaction;

        try {
            transaction = getChildFragmentManager().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsManager.INSTANCE.logException(e);
            return mJsScreen;
        }

        mOldSelectedTabName = mSelectedTabName;
        // The float index from JS is truncated, then an index at or past the tab count selects tab
        // 0. For example, 4.7 with 3 tabs becomes 4, which gives tab 0.
        int newTabIntIndex = (int) newTabIndex;
        int newIndex = newTabIntIndex < mTabs.length ? newTabIntIndex : 0;
        // Switching to a tab for the first time builds its root screen and stack here.
        createScreenIfNotFoundAndAddItToScreenStackMap(newIndex, null);
        mSelectedTabName = mTabs[newIndex].mTitle;

        // Only the built-in strip has cells to mark. A custom bar manages its own selection.
        if (mCustomTabBar == null) {
            for (int i = 0; i < mTabs.length; ++i) {
                mTabsHolderView.getChildAt(i).setSelected(newIndex == i);
            }
        }
        // The old top is hidden in the same transaction that shows the new one. Picking the
        // already selected tab hides and shows the same screen, so it stays visible.
        if (mOldSelectedTabName != null) {
            final Screen oldScreen = mScreenStacksMap.get(mOldSelectedTabName).peek();
            if (oldScreen != null) {
                transaction.hide(oldScreen);
                oldScreen.onScreenInvisible();
            }
        }
        Screen screen;
        boolean fragmentWasAlreadyAddedBeforeHiding = true;
        final int popCount;
        // A reset pops the tab's stack back to its root: popCount is 1 when the first element is
        // the root, so the root survives; otherwise everything is removed and the root is pushed.
        if (reset) {
            final Tab tab = mTabs[newIndex];
            screen = tab.mInitialScreen;
            // Reads the tab's stack by title, which is the stack for newIndex just set as
            // selected.
            final Screen firstScreenInTheStack = mScreenStacksMap.get(tab.mTitle).firstElement();
            Stack<Screen> screenStack = mScreenStacksMap.get(tab.mTitle);
            if (firstScreenInTheStack != null && firstScreenInTheStack.equals(screen)) {
                popCount = 1;
            } else {
                popCount = 0;
            }
            if (screenStack != null) {
                while (screenStack.size() > popCount) {
                    transaction.remove(screenStack.pop());
                }
                // A root that was replaced is put back as the stack's only screen.
                if (popCount == 0) screenStack.push(screen);
            }

            // The root may never have been attached if the tab was created but not shown yet. It
            // is then added with its title tag instead of shown.
            boolean fragmentAdded = isRootFragmentAdded(newIndex);
            if (fragmentAdded) {
                transaction.show(screen);
            } else {
                fragmentWasAlreadyAddedBeforeHiding = false;
                transaction.add(R.id.tabContent, screen, getTagOfRootFragment(newIndex));
            }
        } else {
            // Without a reset, the tab reopens at the top of its stack.
            screen = mScreenStacksMap.get(mSelectedTabName).peek(); //top screen

            Screen rootScreenFromTabBar = mTabs[newIndex].mInitialScreen;
            // Only the root may still need adding. A deeper screen was added by advance, so it is
            // just shown.
            if (rootScreenFromTabBar != null && rootScreenFromTabBar.equals(screen)) {
                boolean fragmentAdded = isRootFragmentAdded(newIndex);
                if (fragmentAdded) {
                    transaction.show(rootScreenFromTabBar);
                } else {
                    fragmentWasAlreadyAddedBeforeHiding = false;
                    transaction.add(R.id.tabContent, rootScreenFromTabBar, getTagOfRootFragment(newIndex));
                }
            } else {
                transaction.show(screen);
            }
        }
        mJsScreen = screen.mJsScreen;

        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
        // A freshly added fragment is not sent onScreenVisible here; only one that was hidden and
        // shown again is.
        if (fragmentWasAlreadyAddedBeforeHiding) {
            screen.onScreenVisible();
        }
        // JS garbage collection runs on a background thread after the switch, off the UI thread.
        AppExecutors.INSTANCE.executeOnBackgroundThread(() -> JSCoreBridge.getInstance().context.garbageCollect());
        // Returns the visible child's JS object, which is passed back to JS through the proxy.
        return mJsScreen;
    }
    //endregion
    //endregion

    @Override
    protected void moveScreenContentBelowActionBar() {
    }

    //region Interfaces
    interface TabBarJsExport extends JsExport {
        /**
         * Methods registered on the JS screen object through TabBarProxy, so JS can set badges,
         * switch tabs and read the visible screen.
         */
        void setBadgeCountForIndex(int badge, int index);

        JSObject switchToTabResettingNavigationStack(float index, Boolean reset);

        JSValue visibleScreen();
    }

    public class TabBarProxy extends ScreenProxy implements TabBarJsExport {
        public TabBarProxy(JSContext context) {
            super(context);
            // Registers the TabBarJsExport methods of this proxy with the bridge.
            TabBarScreen.this.mJSCoreBridge.proxyMethods(this, TabBarJsExport.class);
        }

        @Override
        public void setBadgeCountForIndex(int badge, int index) {
            TabBarScreen.this.setBadgeCountForIndex(badge, index);
        }

        @Override
        public JSObject switchToTabResettingNavigationStack(float index, Boolean reset) {
            LogManager.log("switchToTabResettingNavigationStack called for index = " + index + ",reset = " + reset);
            return TabBarScreen.this.switchToTabResettingNavigationStack(index, reset);
        }

        @Override
        public JSValue visibleScreen() {
            // This is the visible child's JS object rather than the tab bar's own, since mJsScreen
            // follows navigation.
            return TabBarScreen.this.mJsScreen;
        }
    }
    //endregion

    //region Helper Classes
    private class Tab {
        /**
         * Stays null until the tab is first shown. createScreenIfNotFoundAndAddItToScreenStackMap
         * uses the null check to build the tab only once.
         */
        Screen mInitialScreen;
        String mTitle;
        Bitmap mImage;
        int mImageOffset = 0;
        @Nullable
        Bitmap mSelectedImage;
        String mInitialScreenName;
        int mTextColor;
        Integer mSelectedTextColor;

        public Tab(JSObject jsTab) {
            mInitialScreenName = jsTab.property("initialScreen").toString();
            mTitle = jsTab.property("title").toString();
            mImage = MiscUtils.loadImageOrPDF(jsTab.property("image").toString(), mTabIconSize, null);
            if (jsTab.hasProperty("selectedImage")) {
                // Set only when the tab has a selectedImage. Otherwise it stays null and the icon
                // uses one image for both states.
                mSelectedImage = MiscUtils.loadImageOrPDF(jsTab.property("selectedImage").toString(), mTabIconSize, null);
            }
            mImageOffset = mJSCoreBridge.getFloatOrNull(jsTab, "imageOffset", (float) mImageOffset).intValue();
            final Integer textColor = mJSCoreBridge.getColorOrNull(jsTab, "textColor", mBarTextColor);
            // The text colour falls back from the tab's own colour to barTextColor, and then to
            // black.
            mTextColor = textColor != null ? textColor : Color.BLACK;
            // When null, the title keeps one colour whether or not the tab is selected.
            mSelectedTextColor = mJSCoreBridge.getColorOrNull(jsTab, "selectedTextColor", mBarSelectedTextColor);
        }
    }
//endregion
}
