/*
 * Presents child screens, listed in the JS screen's screens array, as pages of a ViewPager with a
 * line page indicator. configureScreen builds mFragments through ScreenFactory and installs a
 * proxy, and addSubViewsAndOverlays, called from onCreateView, gives that list to a pager adapter,
 * so configuration comes before the view. Page changes reach JS through didTransitionToPage once
 * scrolling settles, and through the proxy JS can read the visible child screen or ask for the
 * toolbar to be built. An optional overlay section and the background settings are also read from
 * the JS screen.
 */
package uk.co.norbenex.me_at.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.activities.SurveyActivity;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.factories.ScreenFactory;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.sections.JsExport;
import uk.co.norbenex.me_at.sections.Section;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class MultiScreen extends Screen {

    private static String MULTI_SCREEN = "MultiScreen: ";

    /**
     * Child screens in page order; the adapter reads this list directly, so a list index is a page
     * position.
     */
    public ArrayList<Fragment> mFragments = new ArrayList<>();

    private ViewPager mViewPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    /**
     * Set in onPageSelected and cleared once JS has been told, so each settled page change is
     * reported once.
     */
    private Boolean mPageChanged = false;
    /**
     * Last selected page, starting at 0; configureToolbar also attaches its toolbar to this page.
     */
    private int mNewPagePosition = 0;

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            mPageChanged = true;
            mNewPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 0 is ViewPager.SCROLL_STATE_IDLE, so JS hears of a new page only after the scroll
            // settles, not during a drag.
            if (state == 0) {
                if (mPageChanged == true) {
                    // With a null or undefined JS screen, mPageChanged stays true and the report
                    // is tried again at the next idle state.
                    if (mJsScreen == null)
                        return;
                    if (!mJsScreen.isUndefined()) {
                        // Only the last selected position is sent, so a fling across several pages
                        // reports just the page it ends on.
                        mJSCoreBridge.invoke(MultiScreen.this.mJsScreen, "didTransitionToPage", mNewPagePosition);
                        mPageChanged = false;
                    }
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LogManager.log("Fragment lifecycle >  \uD83D\uDC77 " + "MultiScreen.onCreateView");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  \uD83D\uDC77 " + "MultiScreen.onCreateView");
        mScreenView = inflater.inflate(R.layout.multiscreen_layout, container, false);
        mScreenView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        addSubViewsAndOverlays();
        updateScreenBackground();

        // The optional overlay is a section built from the JS overlay object and placed in
        // screenContainerLL; overlayX and overlayY are dp values converted with dpToPixels and
        // truncated, so 32.7 pixels becomes 32.
        if (mJSCoreBridge.has(mJsScreen, "overlay")) {
            JSObject jsOverlay = mJsScreen.property("overlay").toObject();
            Section overlaySection = SectionsFactory.sectionForJSValue(getContext(),
                    this, mJsScreen, jsOverlay);
            View loverlayView = overlaySection.getSectionView();

            int xOffset = 0;
            int yOffset = 0;
            if (mJSCoreBridge.has(mJsScreen, "overlayX")) {
                xOffset = (int) MiscUtils.dpToPixels(mJsScreen.property("overlayX").toNumber().floatValue());
            }
            if (mJSCoreBridge.has(mJsScreen, "overlayY")) {
                yOffset = (int) MiscUtils.dpToPixels(mJsScreen.property("overlayY").toNumber().floatValue());
            }

            // The overlay keeps its own layout width and height; -1 is RelativeLayout.TRUE for
            // ALIGN_PARENT_LEFT, and the margins offset it from the left and top.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(loverlayView.getLayoutParams().width, loverlayView.getLayoutParams().height);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            lp.leftMargin = xOffset;
            lp.topMargin = yOffset;

            RelativeLayout loverlayLL = mScreenView.findViewById(R.id.screenContainerLL);
            loverlayLL.addView(loverlayView, lp);
        }


        return mScreenView;
    }

    public String getActionBarTitle() {
        // When useChildTitles is true and the visible child has a title, that title wins;
        // otherwise the multi screen's own title is returned, which may be null.
        Boolean useChildTitles = mJSCoreBridge.getBooleanOrNull(mJsScreen, "useChildTitles");

        if (useChildTitles != null && useChildTitles) {
            // The cast holds because configureScreen fills mFragments only with screens from
            // ScreenFactory.
            Screen childScreen = (Screen) mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem());
            String childScreenTitle = mJSCoreBridge.getStringOrNull(childScreen.mJsScreen, "title");

            if (childScreenTitle != null) {
                return childScreenTitle;
            }
        }
        return mJSCoreBridge.getStringOrNull(mJsScreen, "title");
    }

    public void configureScreen() {

        LogManager.log("Fragment lifecycle >  " + "MultiScreen.configureScreen");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  " + "MultiScreen.configureScreen");

        // Takes the bridge singleton before any JS access in this method.
        mJSCoreBridge = JSCoreBridge.getInstance();

        mJSCoreBridge.invoke(mJsScreen, "configure");
        mScreenName = mJSCoreBridge.get(mJsScreen, "name").toString();
        mNativeNavigationHandler = (SurveyActivity) JSSurveyHost.instance.getTopActivity();

        // Each entry of screens becomes a child Screen linked back here by setHostedMultiScreen.
        // The proxy is created inside the same outer try, so if reading the array throws, no proxy
        // is installed.
        try {
            JSBaseArray screensJSValues = (JSBaseArray) mJSCoreBridge.get(mJsScreen, "screens").toJSArray();
            for (int i = 0; i < screensJSValues.size(); i++) {
                Screen fragment = ScreenFactory.createScreenFromJS(((JSValue) screensJSValues.get(i)).toObject(), mSurveyActivity, true);
                fragment.setHostedMultiScreen(this);
                mFragments.add(fragment);
            }
            try {
                mScreenProxy = new MultiScreenProxy(mJSCoreBridge.context);
                mJSCoreBridge.setProxy(mJsScreen, mScreenProxy);
            } catch (JSException e) {
                e.printStackTrace();
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
        // Runs even when reading the screens fails, so background settings are still picked up.
        readBackgroundProperties();
    }

    /**
     * Only one background source is kept, in priority order drawBackground, backgroundImage,
     * backgroundColor; a screen with both an image and a colour keeps only the image name.
     */
    private void readBackgroundProperties() {
        if (mJSCoreBridge.has(mJsScreen, "drawBackground")) {
            mDrawBackgroundJSFunction = mJSCoreBridge.get(mJsScreen, "drawBackground").toFunction();
        } else if (mJSCoreBridge.has(mJsScreen, "backgroundImage")) {
            mBackgroundImageName = mJSCoreBridge.get(mJsScreen, "backgroundImage").toString();
        } else {
            JSValue backgroundColor = mJSCoreBridge.get(mJsScreen, "backgroundColor");
            if (!backgroundColor.isUndefined()) {
                mBackgroundColor = backgroundColor.toString();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogManager.log("Fragment lifecycle >  " + "MultiScreen.onOptionsItemSelected");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  " + "MultiScreen.onOptionsItemSelected");
        // Returning false leaves the item to other handlers.
        return false;
    }

    @Override
    protected View getRootViewOfScreen() {
        // The base class works on the container inside the multiscreen layout, not on the whole
        // inflated view.
        return mScreenView.findViewById(R.id.screenContainerLL);
    }

    private void configureToolbar() {

        // Called from JS through the proxy. Without shouldDisplayToolbar it only refreshes the
        // toolbar row for the current page.
        Boolean shouldDisplayToolbar = mJSCoreBridge.getBoolean(mJsScreen, "shouldDisplayToolbar", false);
        if (!shouldDisplayToolbar) {
            toggleToolbar(mNewPagePosition);
            return;
        }
        // toolbarItems is invoked as a JS function, not read as a property; an empty result leaves
        // the toolbar unchanged.
        JSBaseArray sectionsArray = (JSBaseArray) mJSCoreBridge.invoke(mJsScreen, "toolbarItems").toJSArray();
        //iterate over toolbar items and create required section

        try {
            // Each item becomes a section stored on the current page's Screen and shown at once;
            // with several items each replaces the previous one, so the last item is the one left
            // visible.
            for (int i = 0; i < sectionsArray.size(); i++) {
                JSObject jsChildSection = ((JSValue) sectionsArray.get(i)).toObject();
                Section toolbarSection = SectionsFactory.sectionForJSValue(App.instance, this, mJsScreen, jsChildSection);
                ((Screen) mFragmentPagerAdapter.getItem(mNewPagePosition)).mHasToolbar = true;
                ((Screen) mFragmentPagerAdapter.getItem(mNewPagePosition)).mToolbarSection = toolbarSection;
                toggleToolbar(mNewPagePosition);
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the page's stored toolbar section in toolbarLL after clearing it, or hides the row
     * with INVISIBLE, which still keeps its space in the layout.
     */
    public void toggleToolbar(int newPagePosition) {
        Screen mScreen = (Screen) mFragmentPagerAdapter.getItem(newPagePosition);
        if (mScreen.mHasToolbar) {
            ((LinearLayout) mScreenView.findViewById(R.id.toolbarLL)).removeAllViews();
            ((LinearLayout) mScreenView.findViewById(R.id.toolbarLL)).addView(mScreen.mToolbarSection.getSectionView());
            mScreenView.findViewById(R.id.toolbarLL).setVisibility(View.VISIBLE);
        } else {
            mScreenView.findViewById(R.id.toolbarLL).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        LogManager.log("Fragment lifecycle >  \uD83D\uDC80 " + "MultiScreen.onDestroy");
        CrashlyticsManager.INSTANCE.logMessage("Fragment lifecycle >  \uD83D\uDC80 " + "MultiScreen.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void addSubViewsAndOverlays() {
        mViewPager = (ViewPager) mScreenView.findViewById(R.id.viewPager);
        // Pages are the fragment objects in mFragments, and getCount reads the list size on every
        // call.
        mFragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(final int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        mViewPager.setAdapter(mFragmentPagerAdapter);

        LinePageIndicator linePageIndicator = (LinePageIndicator) mScreenView.findViewById(R.id.pageIndicator);
        linePageIndicator.setViewPager(mViewPager);

        // Any one child with hidePaging set hides the indicator for the whole multi screen.
        for (final Fragment fragment2 : mFragments) {
            if (fragment2 instanceof Screen
                    && mJSCoreBridge.getBoolean(((Screen) fragment2).mJsScreen, "hidePaging", false)) {
                linePageIndicator.setVisibility(View.GONE);
            }
        }

        // The single-page check counts the JS screens array, not mFragments.
        Boolean hideIfOne = mJSCoreBridge.get(mJsScreen, "hidePageIndicatorIfOne").toBoolean();
        JSBaseArray screensJSValues = (JSBaseArray) mJSCoreBridge.get(mJsScreen, "screens").toJSArray();
        if (screensJSValues.size() == 1 && hideIfOne)
            linePageIndicator.setVisibility(View.GONE);
        // Indicator colours fall back to the theme's accent and faded colours when JS gives none.
        linePageIndicator.setSelectedColor(mJSCoreBridge.getColorOrNull(mJsScreen, "pageIndicatorColor", Theme.sAccentColor));
        linePageIndicator.setUnselectedColor(mJSCoreBridge.getColorOrNull(mJsScreen, "pageIndicatorInactiveColor", Theme.sFadedColor));

        // startingIndex is read as a float and truncated, so 1.9 opens page 1.
        int startingIndex = (int) mJSCoreBridge.getFloat(mJsScreen, "startingIndex", 0f);
        // Clearing first keeps this listener from being registered twice when the view is rebuilt,
        // which would report each page change twice.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        mViewPager.setCurrentItem(startingIndex);
    }

    /**
     * JS can use visibleScreen to get the visible page's JS object and configureToolbar to build
     * the toolbar for the current page.
     */
    interface MultiScreenJsExport extends JsExport {
        JSObject visibleScreen();

        void configureToolbar();
    }

    public class MultiScreenProxy extends Screen.ScreenProxy implements MultiScreenJsExport {
        public MultiScreenProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, MultiScreenJsExport.class);
        }

        @Override
        public void configureToolbar() {
            MultiScreen.this.configureToolbar();
        }

        @Override
        public JSObject visibleScreen() {
            // Returns the JS object of the page on screen, so JS works with whichever child is
            // visible.
            return ((Screen) mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem())).mJsScreen;
        }
    }

}
