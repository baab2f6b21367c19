/*
 * Tests the banner views PicSlideDataView and PicSlideAutoDataView in an activity, with the stub
 * server as proxy supplying a place's ads when a slide has none of its own. slide() builds a slide
 * item with a style, an outside-title flag, a place and a number of own picture items. show() adds
 * a fresh view to the host layout and binds it. Robolectric's main looper is advanced only through
 * idle(seconds), so auto-advance timers run only when a test moves the clock. drag() sends raw
 * touch events to a pager.
 */
package net.duohuo.magappx.common.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.core.util.IUtil;
import net.duohuo.magappx.TestSupport;
import net.duohuo.magappx.common.dataview.model.PicItem;
import net.duohuo.magappx.common.dataview.model.PicSlideItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private StubServer server;
    private Activity activity;
    private LinearLayout host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStubServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LinearLayout(activity);
        host.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(host);
    }

    @After
    public void tearDown() {
        TestSupport.stopStubServer(server);
    }

    /**
     * Each own item has the same picture URL, the title "t" + i and a link to thread-i, so a
     * page's title identifies it.
     */
    private static PicSlideItem slide(int style, String outside, String place, int ownItems) {
        PicSlideItem slide = new PicSlideItem();
        slide.setStyle(style);
        slide.setTitleShow(true);
        slide.setTitle_show_outside(outside);
        slide.setPlace(place);
        List<PicItem> items = new ArrayList<>();
        for (int i = 0; i < ownItems; i++) {
            PicItem.Pic pic = new PicItem.Pic();
            pic.setUrl("http://app.example/pic/banner1.png");
            PicItem item = new PicItem();
            item.setTitle("t" + i);
            item.setLink("http://site.example/thread-" + i);
            item.setPicArr(java.util.Collections.singletonList(pic));
            items.add(item);
        }
        slide.setPicItems(items);
        return slide;
    }

    private PicSlideDataView show(PicSlideItem slide) {
        PicSlideDataView view = new PicSlideDataView(activity);
        host.addView(view.getView());
        view.bindView(slide);
        return view;
    }

    /**
     * idleFor moves the looper's clock forward and runs every message due within that time.
     * idle(0) runs only what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void drag(View pager, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x and y = 20, with down time and event time both now.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 20, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void ownItemsAdvanceEveryThreeSecondsWrapAndPauseWhileDragged() {
        PicSlideDataView view = show(slide(2, "false", "home_top", 3));
        ViewPager pager = view.viewPager;
        idle(0);

        assertEquals(3, pager.getAdapter().getCount());
        // Style 2 sets the pager height to 5/16 of the display width; style 4 later uses 9/16.
        assertEquals(IUtil.getDisplayWidth() * 5 / 16, pager.getLayoutParams().height);
        // The inner-title style puts one dot per item in dot1V, leaves dot2V empty and hides the
        // outside title and the normal dots.
        assertEquals(3, view.dot1V.getChildCount());
        assertEquals(0, view.dot2V.getChildCount());
        assertEquals(View.VISIBLE, view.styleInnerV.getVisibility());
        assertEquals(View.GONE, view.styleOutsideV.getVisibility());
        assertEquals(View.GONE, view.normalDot.getVisibility());

        // One advance per 3 s: after 3 s the pager is on page 1 with title t1. Two more advances
        // wrap from page 2 back to 0.
        idle(3);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("t1", view.titleInnerV.getText().toString());
        idle(3);
        idle(3);
        assertEquals(0, pager.getCurrentItem());

        // While the finger is down, the auto-advance is held, and 7 s pass without a page change.
        drag(pager, MotionEvent.ACTION_DOWN, 200);
        drag(pager, MotionEvent.ACTION_MOVE, 150);
        drag(pager, MotionEvent.ACTION_MOVE, 100);
        idle(7);
        assertEquals("held while the finger is down", 0, pager.getCurrentItem());
        // After release the pager may settle on a neighbouring page, so the next check is
        // relative: 3 s later it has moved on by one, modulo 3.
        drag(pager, MotionEvent.ACTION_UP, 100);
        idle(1);
        int afterDrag = pager.getCurrentItem();
        idle(3);
        assertEquals((afterDrag + 1) % 3, pager.getCurrentItem());

        // After removeAllMsg no advance is scheduled, so 7 s later the page is unchanged.
        view.removeAllMsg();
        idle(7);
        assertEquals((afterDrag + 1) % 3, pager.getCurrentItem());

        PicSlideItem gap = slide(2, "false", "home_top", 3);
        // An item with no pictures still gets its own page.
        gap.getPicItems().get(1).setPicArr(null);
        assertEquals(3, show(gap).viewPager.getAdapter().getCount());
    }

    @Test
    public void withoutItemsShowsThePlacesAdsFromTheServerAndClickOpensLink() throws Exception {
        PicSlideDataView view = show(slide(4, null, "home_top", 0));
        // A slide with no items makes the view fetch the place's ads, and the adapter appears once
        // the answer arrives.
        TestSupport.waitFor(() -> view.viewPager.getAdapter() != null);
        idle(0);

        // The stub gives two ads for home_top. Style 4 shows the title outside the pager, with
        // dots in dot2V.
        assertEquals(2, view.viewPager.getAdapter().getCount());
        assertEquals(IUtil.getDisplayWidth() * 9 / 16, view.viewPager.getLayoutParams().height);
        assertEquals("社区活动周", view.titleV.getText().toString());
        assertEquals(2, view.dot2V.getChildCount());
        assertEquals(View.VISIBLE, view.styleOutsideV.getVisibility());

        // Clicking a page starts an activity with the ad's link in the "url" extra.
        view.viewPager.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://site.example/mag/circle/v1/show/contentView?id=101", intent.getStringExtra("url"));

        // a late answer for an item bound before
        view.bindView(slide(4, null, "home_top", 0));
        // Binding null right afterwards must leave the view hidden, even when the earlier request
        // answers later.
        view.bindView(null);
        idle(0);
        assertEquals(View.GONE, view.picSlideItemV.getVisibility());
    }

    @Test
    public void hidesForNoItemFailedAnswerAndEmptyList() throws Exception {
        // A null item hides the view at once.
        assertEquals(View.GONE, show(null).picSlideItemV.getVisibility());

        // With no place the request fails, and "nowhere" gives an empty list. Both views end up
        // hidden, and the empty one never gets an adapter.
        PicSlideDataView failed = show(slide(1, null, null, 0));
        PicSlideDataView empty = show(slide(1, null, "nowhere", 0));
        TestSupport.waitFor(() -> failed.picSlideItemV.getVisibility() == View.GONE
                && empty.picSlideItemV.getVisibility() == View.GONE);
        assertNull(empty.viewPager.getAdapter());
    }

    @Test
    public void autoViewLoopsTheServersAdsEveryTwoSeconds() throws Exception {
        PicSlideAutoDataView view = new PicSlideAutoDataView(activity);
        host.addView(view.getView());
        // A value that is not a slide is handled like null and hides the view.
        view.bindView("not a slide");
        assertEquals(View.GONE, view.picSlideItemV.getVisibility());

        PicSlideItem slide = slide(3, null, "home_auto", 0);
        slide.setTitleShow(false);
        view.bindView(slide);
        assertEquals(View.GONE, view.style1V.getVisibility());
        // With titles off, style1V stays hidden. The auto pager height is display width / 32 × 6.
        assertEquals((int) ((float) IUtil.getDisplayWidth() / 32 * 6), view.ultraViewPager.getLayoutParams().height);
        ViewPager pager = view.ultraViewPager.getViewPager();
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        idle(0);

        assertEquals(View.VISIBLE, view.picSlideItemV.getVisibility());
        // The two ads are spread over 200 pages for looping, and dot1V has one dot per real ad.
        assertEquals(200, pager.getAdapter().getCount());
        assertEquals(2, view.dot1V.getChildCount());
        assertEquals("本周精选", view.titleV.getText().toString());
        // The auto view advances every 2 s and updates the title to match the new page.
        int start = pager.getCurrentItem();
        idle(2);
        assertEquals(start + 1, pager.getCurrentItem());
        assertEquals("短视频大赛", view.titleV.getText().toString());

        // Each page carries its PicItem as a tag. The page whose title matches the shown one is
        // clicked, which must open that ad's link.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((PicItem) pager.getChildAt(i).getTag()).getTitle().equals(view.titleV.getText().toString())) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals("http://site.example/mag/circle/v1/show/contentView?id=103",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Rebinding and then binding null must leave this view hidden too, even when the
        // rebinding's request answers later.
        view.bindView(slide);
        view.bindView(null);
        idle(0);
        assertEquals(View.GONE, view.picSlideItemV.getVisibility());
    }
}
