/*
 * Runs HomeActivity against a StubServer. setUp builds the activity visible, so touches dispatched
 * through the window reach laid-out views. One test waits for the first page of cards and the
 * banner dots. The other test drags from the banner, checking that a vertical pull refreshes the
 * list and a horizontal drag pages the banner without the list reacting.
 */
package net.duohuo.magappx.main;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kaiyuanrm.app.R;

import net.duohuo.magappx.TestSupport;
import net.duohuo.magappx.common.view.LocalListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private StubServer server;
    private HomeActivity home;
    private LocalListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStubServer();
        // visible() attaches the window, which getLocationInWindow and dispatchTouchEvent in drag
        // rely on.
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        list = (LocalListView) home.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        TestSupport.stopStubServer(server);
    }

    @Test
    public void startPageShowsSlidesAndCardsFromTheServer() throws Exception {
        ViewGroup slideDots = (ViewGroup) home.slideView.getView().findViewById(R.id.dot1s);
        // The 10 items and 2 slide dots arrive asynchronously from the server.
        TestSupport.waitFor(() -> list.getPageAdapter().getItems().size() == 10 && slideDots.getChildCount() == 2);

        // The recycler shows two more rows than the 10 items. Row 1 holds the second dot set, and
        // row 2 is the first card.
        assertEquals(12, list.getRecyclerView().getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) list.getRecyclerView().getChildAt(1).findViewById(R.id.dot2s)).getChildCount());
        assertEquals("小林", ((TextView) list.getRecyclerView().getChildAt(2).findViewById(R.id.name)).getText().toString());
    }

    /** Drags a finger from the middle of view by dx, dy (a fifth, then the rest) through the window. */
    private void drag(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The share is 0 for DOWN, 0.2 for the first MOVE, and 1 for the second MOVE and for
            // UP. For example, dy=400 moves by 80 and then by 400.
            float share = i == 0 ? 0 : i == 1 ? 0.2f : 1;
            MotionEvent event = MotionEvent.obtain(t, t + i * 100, actions[i], at[0] + view.getWidth() / 2f + dx * share,
                    at[1] + view.getHeight() / 2f + dy * share, 0);
            home.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void fromTheBannerHorizontalDragsPageItAndPullsDownRefresh() throws Exception {
        TestSupport.waitFor(() -> list.getPageAdapter().getItems().size() == 10);
        ViewPager banner = (ViewPager) home.slideView.getView().findViewById(R.id.viewpager);
        TextView tips = (TextView) list.getChildAt(0).findViewById(R.id.tips);
        // A downward drag that starts on the banner still pulls the list header into loading, then
        // refreshing completes.
        drag(banner, 0, 400);
        assertEquals("加载中...", tips.getText().toString());
        TestSupport.waitFor(() -> "刷新完成".equals(tips.getText().toString()));

        // A leftward drag of 80% of the width, with 40 px down, moves the banner to page 1. The
        // header text stays at refresh complete.
        drag(banner, -banner.getWidth() * 0.8f, 40);
        assertEquals(1, banner.getCurrentItem());
        assertEquals("the list left it", "刷新完成", tips.getText().toString());
    }
}
