/*
 * Exercises LocalListView and ShortVideoViewHolder on a plain Activity that is given the home
 * layout, against a StubServer. pull feeds a vertical drag into the list, topTips reads the header
 * text, and adapter pages the show list through ShortVideoViewHolder. The tests cover the
 * pull-down threshold and pull-up paging. They also cover video, picture and ad card binding,
 * applaud with sign-in, and VideoPlayActivity.
 */
package net.duohuo.magappx.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kaiyuanrm.app.R;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.util.IUtil;
import net.duohuo.core.util.SafeJsonUtil;
import net.duohuo.magappx.DataPageRecycleAdapter;
import net.duohuo.magappx.TestSupport;
import net.duohuo.magappx.common.view.LocalListView;
import net.duohuo.magappx.main.login.UserApi;
import net.duohuo.magappx.main.login.model.UserPreference;
import net.duohuo.magappx.video.videoplay.VideoPlayActivity;
import net.duohuo.magappx.video.viewholder.ShortVideoViewHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListAndCardTest {
    private static final String LIST = "http://app.example/mag/circle/v1/show/showList";
    private StubServer server;
    private Activity activity;
    private LocalListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStubServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_home);
        list = (LocalListView) activity.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        TestSupport.stopStubServer(server);
    }

    /**
     * An anonymous adapter that pages the LIST endpoint. Its createItemHolder builds each holder
     * from the adapter's context field.
     */
    private DataPageRecycleAdapter adapter() {
        return new DataPageRecycleAdapter(activity, LIST) {
            @Override
            public MagViewHolder<JSONObject> createItemHolder(ViewGroup parent) {
                return new ShortVideoViewHolder(context);
            }
        };
    }

    /**
     * Sends DOWN at y=100, a MOVE halfway, a MOVE to 100+distance, and UP there. Math.min(i, 2)
     * reuses the last y for UP.
     */
    private void pull(float distance) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {100, 100 + distance / 2, 100 + distance};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t, actions[i], 50, ys[Math.min(i, 2)], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private String topTips() {
        return ((TextView) ((ViewGroup) list).getChildAt(0).findViewById(R.id.tips)).getText().toString();
    }

    @Test
    public void pullDownPastOrShortOfThreshold() throws Exception {
        // full is used as a pull past the refresh threshold, and full/2 as a pull short of it,
        // which is cancelled.
        int full = 2 * IUtil.dip2px(activity, 80);
        pull(full);
        assertEquals("刷新完成", topTips());
        pull(full / 2);
        assertEquals("取消刷新", topTips());

        // With isHasMore set, a pull reports refresh complete, but no items are loaded.
        list.isHasMore = true;
        list.setAdapter(adapter());
        pull(full);
        assertEquals("刷新完成", topTips());
        assertEquals(0, list.getPageAdapter().getItems().size());

        // With isHasMore cleared, the pull shows loading and the progress bar and fetches 10
        // items. The header then collapses to height 0.
        list.isHasMore = false;
        pull(full);
        assertEquals("加载中...", topTips());
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar).getVisibility());
        TestSupport.waitFor(() -> "刷新完成".equals(topTips()));
        assertEquals(10, list.getPageAdapter().getItems().size());
        assertEquals(0, ((ViewGroup) list).getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void pullUpLoadsNextPageOnlyWhileThereIsMore() throws Exception {
        DataPageRecycleAdapter adapter = adapter();
        list.setAdapter(adapter);
        adapter.refresh();
        TestSupport.waitFor(() -> adapter.getItems().size() == 10);
        assertTrue(adapter.hasMore());

        // A pull-up of 0.5 does not trigger, while 0.9 returns true and starts loading the next
        // page.
        assertFalse(list.onBottomUp(0.5f));
        assertTrue(list.onBottomUp(0.9f));
        // A pull down during that load collapses the header at once.
        list.onTopUp(1);
        assertEquals("a pull down during the load closes", 0, ((ViewGroup) list).getChildAt(0).getLayoutParams().height);
        // The second page adds 2 items, for 12 in all. hasMore turns false, so a further pull-up
        // only shows the no-more text in the footer, at child 2.
        TestSupport.waitFor(() -> adapter.getItems().size() == 12);
        assertFalse(adapter.hasMore());
        list.onBottomUp(0.9f);
        TextView footTips = (TextView) ((ViewGroup) list).getChildAt(2).findViewById(R.id.tips);
        assertEquals("没有更多了", footTips.getText().toString());
        assertEquals(12, adapter.getItems().size());
    }

    private ShortVideoViewHolder bind(String json) {
        ShortVideoViewHolder holder = new ShortVideoViewHolder(activity);
        holder.bindValue(JSON.parseObject(json), 0);
        return holder;
    }

    private View find(ShortVideoViewHolder holder, int id) {
        return holder.itemView.findViewById(id);
    }

    @Test
    public void bindsContentVideoAndAdCardsAndTheirClicks() {
        // Column width: the display width less 30dp, split into two.
        int picWidth = (IUtil.getDisplayWidth() - IUtil.dip2px(activity, 30)) / 2;
        String video = "{\"id\":101,\"content\":\"a #b# c\",\"video_url\":\"http://app.example/video/101.mp4\",\"applaud_count\":0,"
                + "\"pics_arr\":[{\"url\":\"/pic/card1.png\",\"width\":400,\"height\":600}],\"user\":{\"name\":\"lin\"}}";
        ShortVideoViewHolder card = bind(video);
        // The picture height follows the aspect ratio, capped at two thirds of the display height.
        // For example, 400x600 gives picWidth/400*600, which is 1.5 times picWidth.
        assertEquals(Math.min((int) ((float) picWidth / 400 * 600), IUtil.getDisplayHeight() / 3 * 2),
                find(card, R.id.pic).getLayoutParams().height);
        assertEquals(View.VISIBLE, find(card, R.id.icon_play).getVisibility());
        assertEquals(View.GONE, find(card, R.id.num).getVisibility());
        assertEquals(View.GONE, find(card, R.id.head_tag).getVisibility());
        assertEquals("赞", ((TextView) find(card, R.id.click)).getText().toString());
        assertEquals("lin", ((TextView) find(card, R.id.name)).getText().toString());

        // Tapping the picture of an item with video starts VideoPlayActivity with its content id.
        // Tapping the body opens the content page.
        find(card, R.id.pic).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("contentId", 0));
        find(card, R.id.layout).performClick();
        assertEquals("http://site.example/mag/circle/v1/show/contentView?id=101",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // A picture with zero or missing size gets a square picWidth height, and the count label
        // shows 2 for two pictures. Empty content hides the text. Without video, the picture opens
        // the content page.
        ShortVideoViewHolder pictures = bind("{\"id\":102,\"content\":\"\",\"pics_arr\":[{\"width\":0},{}]}");
        assertEquals(picWidth, find(pictures, R.id.pic).getLayoutParams().height);
        assertEquals("2图", ((TextView) find(pictures, R.id.num)).getText().toString());
        assertEquals(View.GONE, find(pictures, R.id.content).getVisibility());
        find(pictures, R.id.pic).performClick();
        assertEquals("http://site.example/mag/circle/v1/show/contentView?id=102",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // An ad item uses pic_arr, and its 400x200 picture gives a height of picWidth/2. That
        // height is written back into the item as picHeight. Rebinding the same holder hides the
        // content layout and the play icon.
        JSONObject adItem = JSON.parseObject("{\"_type\":\"pic_ad\",\"link\":\"http://site.example/ad\","
                + "\"pic_arr\":[{\"url\":\"/pic/ad1.png\",\"width\":400,\"height\":200}]}");
        card.bindValue(adItem, 1);
        assertEquals(picWidth / 2, find(card, R.id.pic).getLayoutParams().height);
        assertEquals(picWidth / 2, SafeJsonUtil.getInteger(adItem, "pic_arr.0.picHeight"));
        assertEquals(View.GONE, find(card, R.id.content_layout).getVisibility());
        assertEquals(View.GONE, find(card, R.id.icon_play).getVisibility());
        find(card, R.id.pic).performClick();
        assertEquals("http://site.example/ad", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void applaudFlipsAtOnceAndPostsAfterSignIn() throws Exception {
        JSONObject item = JSON.parseObject("{\"id\":102,\"applaud_count\":0,\"is_applaud\":false,\"pics_arr\":[{}]}");
        ShortVideoViewHolder card = new ShortVideoViewHolder(activity);
        card.bindValue(item, 0);

        // Signed out, an applaud only starts the login action, and the label stays at the like
        // text.
        find(card, R.id.applaud_layout).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserApi.ACTION_LOGIN, login.getAction());
        assertEquals("赞", ((TextView) find(card, R.id.click)).getText().toString());

        // Resolves and runs the activity that handles the login intent, which signs the user in.
        // The pending applaud then flips the label to 1 and the icon to the filled drawable at
        // once, and the post reaches the server asynchronously.
        String page = activity.getPackageManager().resolveActivity(login, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(page).asSubclass(Activity.class), login).setup();
        assertTrue(UserApi.checkLogin());
        assertEquals("1", ((TextView) find(card, R.id.click)).getText().toString());
        assertEquals(R.drawable.list_waterfall_icon_zan_f, shadowOf(((android.widget.ImageView) find(card, R.id.applaud_icon))
                .getDrawable()).getCreatedFromResId());
        TestSupport.waitFor(() -> server.applaudCount("102") == 1);

        // A second tap reverts the label at once, and the server's count drops back to 0.
        find(card, R.id.applaud_layout).performClick();
        assertEquals("赞", ((TextView) find(card, R.id.click)).getText().toString());
        TestSupport.waitFor(() -> server.applaudCount("102") == 0);
        assertTrue(Ioc.get(UserPreference.class).token.startsWith("stub-token-"));
    }

    @Test
    public void videoPlayActivityPlaysTheContentsVideo() throws Exception {
        // The VideoView is the first child of the content frame. Its URI comes asynchronously from
        // content 101's video_url, and playback starts.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("contentId", 101)).setup().get();
        android.widget.VideoView videoView = (android.widget.VideoView)
                ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        assertEquals("http://app.example/video/101.mp4", shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());
    }
}
