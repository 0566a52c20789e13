/*
 * Builds one JS survey that runs a MultiScreen of two pages, then a TabBarScreen with one screen
 * per tab, then a plain screen, and checks pages, toolbar, tabs, badges and each tab's own stack
 * against the views Robolectric lays out. Native graphics and a fixed 360x640dp xhdpi screen give
 * the views real sizes, which the fake drag and the drawing loop depend on. The JS globals multi,
 * tabs and q keep the screen objects so later scripts can reach their proxies. A second small
 * survey then checks default tab colours and replacing a tab's root.
 */
package uk.co.norbenex.me_at.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.R;

/** MultiScreen (pages, indicator, toolbar) and TabBarScreen (tabs, badges, a stack per tab) from their JS screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagedScreensTest {
    @Test
    public void multiScreenPagesThenTabBarKeepsAStackPerTab() throws Exception {
        Activity top = Launch.launch();
        // Each makeScreen result is also stored in the global multi or tabs; next sends multi to
        // tabs and tabs to after, and b to b2 inside tab 1.
        Js.eval(Js.LIB + "SurveyHost.launchSurvey(survey('p', 'multi', {multi: 'tabs', b: 'b2', tabs: 'after'}, {"
                + "multi: function () { return multi = makeScreen({driver: 'MultiScreen', name: 'multi', title: 'Pages',"
                + "  screens: [makeScreen({name: 'p1', sections: [text('Page one')]}), makeScreen({name: 'p2', sections: [text('Page two')]})],"
                + "  shouldDisplayToolbar: true, toolbarItems: function () { return [makeSection(text('Tools'))]; },"
                + "  didTransitionToPage: function (i) { calls.push('page ' + i); }}); },"
                + "tabs: function () { return tabs = makeScreen({driver: 'TabBarScreen', name: 'tabs', barTextColor: '#333333', barSelectedTextColor: '#ff0000',"
                + "  tabs: [{title: 'Home', image: 'h'}, {title: 'More', image: 'm'}],"
                + "  screens: [makeScreen({name: 'a', sections: [text('Tab A')]}), makeScreen({name: 'b', sections: [text('Tab B')]})],"
                + "  didSelectTabWithIndex: function (i) { calls.push('tab ' + i); }}); },"
                + "b2: function () { return makeScreen({name: 'b2', sections: [text('Deeper')]}); },"
                + "after: function () { return makeScreen({name: 'after', sections: [text('After tabs')]}); }}));");
        top = Launch.follow(top);
        Launch.snap(top, "multiscreen");

        // Pages: the first is shown with its indicator; a swipe tells JS the page once it settles.
        ViewPager pager = top.findViewById(R.id.viewPager);
        // One page per entry in screens.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(Launch.findText(pager, "Page one").isShown());
        assertEquals(View.VISIBLE, top.findViewById(R.id.pageIndicator).getVisibility());
        assertEquals("Pages", ((androidx.appcompat.app.AppCompatActivity) top).getSupportActionBar().getTitle().toString());
        pager.beginFakeDrag();
        // Dragging left by 0.6 of the pager's width takes it more than halfway toward page 1
        // before release.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // 720x1280 pixels is 360x640dp at xhdpi's factor of 2.
        Canvas frame = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // 40 rounds of drawing plus 20 ms of clock each, 800 ms in all, give the scroll time to
        // finish.
        for (int i = 0; i < 40; i++) {
            // The pager settles as frames are drawn.
            top.getWindow().getDecorView().draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(1, pager.getCurrentItem());
        // didTransitionToPage runs once, with the settled index.
        assertEquals("page 1", Js.calls());
        assertEquals("p2", Js.eval("multi.proxy.visibleScreen().name"));
        // configureToolbar fills the toolbar with the sections toolbarItems returns.
        Js.eval("multi.proxy.configureToolbar()");
        View toolbar = top.findViewById(R.id.toolbarLL);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(Launch.findText(toolbar, "Tools"));

        // Tabs: titles, badges, a tap on a tab.
        Js.eval("multi.proxy.advance()");
        Launch.settle();
        Launch.snap(top, "tabbar");
        ViewGroup bar = top.findViewById(R.id.fragmentTabHost);
        // One child in the bar per tab entry.
        assertEquals(2, bar.getChildCount());
        assertNotNull(Launch.findText(bar.getChildAt(0), "Home"));
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "Tab A").isShown());
        // A count of 120 on tab 1 shows as "99+"; a count of 0 leaves the badge INVISIBLE rather
        // than GONE.
        Js.eval("tabs.proxy.setBadgeCountForIndex(120, 1)");
        TextView badge = bar.getChildAt(1).findViewById(R.id.badgeNumber);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99+", badge.getText().toString());
        Js.eval("tabs.proxy.setBadgeCountForIndex(0, 1)");
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // Clicking the second tab's view calls didSelectTabWithIndex(1) and shows screen b.
        bar.getChildAt(1).performClick();
        Launch.settle();
        assertEquals("tab 1", Js.calls());
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "Tab B").isShown());

        // A stack per tab: advancing inside tab 1 keeps it there across switches, unless reset.
        Js.eval("tabs.proxy.visibleScreen().proxy.advance()");
        Launch.settle();
        assertEquals("b2", Js.eval("tabs.proxy.visibleScreen().name"));
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "Deeper").isShown());
        // Each switch returns the tab's visible screen: tab 0 still shows a, tab 1 without a reset
        // still shows b2, and with a reset it drops back to its root b.
        assertEquals("a", Js.eval("tabs.proxy.switchToTabResettingNavigationStack(0, false).name"));
        assertEquals("b2", Js.eval("tabs.proxy.switchToTabResettingNavigationStack(1, false).name"));
        assertEquals("b", Js.eval("tabs.proxy.switchToTabResettingNavigationStack(1, true).name"));
        Launch.settle();
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "Tab B").isShown());

        // Back inside a tab's stack pops that stack; at the tab's root it leaves the tab bar.
        Js.eval("tabs.proxy.visibleScreen().proxy.advance()");
        Launch.settle();
        top.onBackPressed();
        Launch.settle();
        assertEquals("b", Js.eval("tabs.proxy.visibleScreen().name"));
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "Tab B").isShown());
        // At the tab's root b, Back pops the tab bar itself and the survey shows multi; the two
        // presses leave one "rewind b" in calls.
        top.onBackPressed();
        Launch.settle();
        assertEquals("multi", Js.eval("SurveyHost.visibleScreen().name"));
        assertEquals("rewind b", Js.calls());

        // The tab bar's own proxy moves the survey on past it.
        Js.eval("multi.proxy.advance()");
        Launch.settle();
        Js.eval("tabs.proxy.advance()");
        Launch.settle();
        assertEquals("after", Js.eval("SurveyHost.visibleScreen().name"));
        assertTrue(Launch.findText(top.getWindow().getDecorView(), "After tabs").isShown());

        // A bar and tabs without text colours: the titles are black.
        Js.eval("SurveyHost.launchSurvey(survey('q', 't', {o: 'o2'}, {"
                + "t: function () { return q = makeScreen({driver: 'TabBarScreen', name: 't', tabs: [{title: 'One', image: 'o'}, {title: 'Two', image: 'w'}],"
                + "  screens: [makeScreen({name: 'o'}), makeScreen({name: 'w'})]}); },"
                + "o2: function () { return makeScreen({name: 'o2'}); }}));");
        top = Launch.follow(top);
        // No barTextColor is given here, so the title comes out black.
        assertEquals(Color.BLACK, Launch.findText(top.findViewById(R.id.fragmentTabHost), "One").getCurrentTextColor());
        // Replacing a tab's root shows the next screen in its place; a reset puts the root back on the tab's stack.
        assertEquals("o", Js.eval("q.proxy.switchToTabResettingNavigationStack(0, false).name"));
        // o is tab 0's root; replacing it shows o2 in its place.
        Js.eval("q.proxy.visibleScreen().proxy.replace()");
        Launch.settle();
        assertEquals("o2", Js.eval("q.proxy.visibleScreen().name"));
        // The reset brings o back, and tab 1, untouched, still shows w.
        assertEquals("o", Js.eval("q.proxy.switchToTabResettingNavigationStack(0, true).name"));
        assertEquals("w", Js.eval("q.proxy.switchToTabResettingNavigationStack(1, false).name"));
    }
}
