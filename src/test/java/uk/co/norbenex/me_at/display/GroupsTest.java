/*
 * Builds one screen of layout sections from JS, then checks their views at density 2 on a 360x640
 * dp screen. Sections are kept in JS globals (col, hs, vs, rc, list) so the test can call their
 * proxies. Touches are fed in as raw MotionEvents, and the main looper's clock is moved by hand.
 * JS callbacks write to rec, and Show.calls() reads them back as one JSON list that grows through
 * the test, so later checks match with contains, a regex or endsWith rather than the whole list.
 */
package uk.co.norbenex.me_at.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.co.norbenex.me_at.Launch;

/** The layout sections: groups, scrolling groups, superimposed, recyclable content and the reorderable list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {
    @Test
    public void groupsLayOutScrollRecycleAndReorder() throws Exception {
        Activity top = Launch.launch();
        // box gives a fixed-height coloured TextSection, and label gives a text section with no
        // side margins.
        Show.js("function box(h, color) { return {driver: 'TextSection', text: '#', height: h, backgroundColor: color || '#cccccc'}; }"
                + "function label(t) { return {driver: 'TextSection', text: t, leftMargin: 0, rightMargin: 0}; }");
        // Each list row comes from sectionForIndex with height 40. reorder moves the item with two
        // splices, so reorder(0,1) turns a,b,c into b,a,c.
        top = Show.screen(top, "["
                + "group({driver: 'HorizontalGroupSection', sectionWidths: [50], alignItems: 'center', sections: [box(20), box(40)]}),"
                + "(col = group({driver: 'VerticalGroupSection', sections: [label('one')]})),"
                + "(hs = group({driver: 'HorizontalScrollingSection', paging: true, pageSize: 300, totalPages: 3, sectionWidths: [300, 300, 300],"
                + " sections: [box(50, '#ff0000'), box(50, '#00ff00'), box(50, '#0000ff')],"
                + " scrollingDidEnd: function () { rec('hEnd'); }}).on('pageChanged', function (p) { rec('page', p); })"
                + " .on('scrollOffsetChanged', function (x) { rec('offset', x); })),"
                + "(vs = group({driver: 'VerticalScrollingSection', height: 100, sections: [box(80), box(80), box(80)],"
                + " scrollingDidEnd: function () { rec('vEnd', this.proxy.scrollOffset()); }})),"
                + "group({driver: 'SuperimposedGroupSection', width: 100, sections: [box(60, '#ff0000'),"
                + " {section: {driver: 'TextSection', text: '#', width: 20, height: 20, backgroundColor: '#0000ff'}, horizontal: 'right', vertical: 'bottom'}]}),"
                + "(rc = group({driver: 'RecyclableContentSection', sections: [label('old')],"
                + " configure: function () { this.proxy.replaceSectionsAnimated(false); }, didFinishAnimating: function () { rec('finished'); }})),"
                + "(list = {driver: 'ReorderableListSection', numberOfItems: 3, items: ['a', 'b', 'c'],"
                + " sectionForIndex: function (i) { var s = label(this.items[i]); s.height = 40;"
                + "  s.dragStarted = function () { rec('dragStarted', this.text); }; s.dragEnded = function () { rec('dragEnded', this.text); };"
                + "  return makeSection(s); },"
                + " reorder: function (from, to) { rec('reorder', from, to); this.items.splice(to, 0, this.items.splice(from, 1)[0]); }})]");
        View root = top.getWindow().getDecorView();

        // Row: a 50 dp child and one sharing the rest, centred vertically.
        ViewGroup rowView = (ViewGroup) Show.view(top, "HorizontalGroupSection");
        View first = rowView.getChildAt(0), second = rowView.getChildAt(1);
        // 50 dp at density 2 is 100 px, and the second child takes the rest of the row.
        assertEquals(100, first.getWidth());
        assertEquals(rowView.getWidth() - 100, second.getWidth());
        // Centred: the row is as tall as the 40 dp box (80 px), so the 20 dp box (40 px) sits (80
        // - 40) / 2 = 20 px down.
        assertEquals(20, first.getTop());

        // Column: updateContents adds the new child and keeps the old one's view.
        ViewGroup colView = (ViewGroup) Show.view(top, "VerticalGroupSection");
        View one = colView.getChildAt(0);
        Show.js("col.sections.push(label('two')); col.proxy.updateContents();");
        // Settling lets the update reach the view before the children are counted.
        Launch.settle();
        assertEquals(2, colView.getChildCount());
        // The same View instance, so the existing child was kept and not rebuilt.
        assertEquals(one, colView.getChildAt(0));
        assertNotNull(Launch.findText(colView, "two"));

        // Paging: a swipe to the left snaps to the next page; JS hears the offsets, the end of scrolling and the page.
        ViewGroup pages = (ViewGroup) Show.view(top, "HorizontalScrollingSection");
        View pager = pages.getChildAt(0);
        ViewGroup dots = (ViewGroup) pages.getChildAt(1);
        // A drag from x 600 to 200 px, which is 200 dp to the left.
        swipe(pager, 600, 40, 200, 40);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The regex needs offsets, then hEnd, then page 1, in that order.
        assertTrue(Show.calls(), Show.calls().matches(".*\\[\"offset\",[0-9.]+\\],\\[\"hEnd\"\\],\\[\"page\",1\\].*"));
        // The dot for page 1 now has a different background from the dot for page 0.
        assertTrue(dots.getChildAt(1).getBackground() != dots.getChildAt(0).getBackground());
        // 150 comes back as 150 while the pager scrolls 300 px, so contentOffset is in dp.
        assertEquals("150", Show.js("hs.proxy.setContentOffsetAnimated(150, false); hs.proxy.contentOffset()"));
        assertEquals(300, pager.getScrollX());

        // Vertical scrolling: the offset in dp both ways, and the end of a drag.
        View vertical = Show.view(top, "VerticalScrollingSection");
        // 50 dp is 100 px of scrollY.
        assertEquals("50", Show.js("vs.proxy.setScrollOffset(50); vs.proxy.scrollOffset()"));
        assertEquals(100, vertical.getScrollY());
        swipe(vertical, 50, 150, 50, 50);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // vEnd carries the offset in dp, which is half the view's scrollY in px.
        assertTrue(Show.calls(), Show.calls().contains("[\"vEnd\"," + vertical.getScrollY() / 2));

        // Superimposed: the driver-less entry is placed by its own alignment over the first child.
        ViewGroup stack = (ViewGroup) Show.view(top, "SuperimposedGroupSection");
        View corner = stack.getChildAt(1);
        // 100 dp wide gives 200 px, and the 60 dp box gives 120 px of height. The 20 dp (40 px)
        // corner box, aligned right and bottom, starts at 200 - 40 = 160 and 120 - 40 = 80.
        assertEquals("200x120 160,80", stack.getWidth() + "x" + stack.getHeight() + " " + corner.getLeft() + "," + corner.getTop());

        // Recyclable content: the new set fades in, the old one goes, then didFinishAnimating.
        Show.js("rc.sections = [label('new')]; rc.proxy.replaceSectionsAnimated(true);");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(Launch.findText(root, "old"));
        // An alpha of exactly 1 shows the fade-in has completed.
        assertEquals(1f, Launch.findText(root, "new").getAlpha(), 0f);
        assertTrue(Show.calls(), Show.calls().contains("[\"finished\"]"));

        // Reorderable list: long press on row a, drag it below b, lift.
        RecyclerView recycler = (RecyclerView) Show.view(top, "ReorderableListSection");
        View a = recycler.getChildAt(0);
        // Centre of row a in the recycler's coordinates.
        float x = a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding down for a full second passes the platform's long-press timeout, so the drag can
        // start.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Eight moves of a fifth of a row each carry the finger 1.6 row heights down from a's
        // centre, with 20 ms of looper time after each move.
        for (int i = 1; i <= 8; i++) {
            y += a.getHeight() / 5f;
            recycler.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The log must end with drag start, one reorder from 0 to 1, and drag end, in that order.
        assertTrue(Show.calls(), Show.calls().endsWith("[\"dragStarted\",\"a\"],[\"reorder\",0,1],[\"dragEnded\",\"a\"]]"));
        assertEquals("b,a,c", Show.js("list.items.join()"));
        // The first row now shows b.
        assertNotNull(Launch.findText(recycler.getChildAt(0), "b"));
        Launch.snap(top, "display-groups");
    }

    /**
     * Sends down, a move to the midpoint, a move to the end 20 ms apart, then up at the end point
     * with the last move's time.
     */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
