/*
 * Builds a list adapter whose items are short-video cards loaded from LIST_URL and adds two slide
 * banners to it as headers. It then sets the adapter on the layout's LocalListView and calls
 * refresh.
 */
package net.duohuo.magappx.main;

import android.os.Bundle;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.kaiyuanrm.app.R;

import net.duohuo.magappx.DataPageRecycleAdapter;
import net.duohuo.magappx.common.base.MagBaseActivity;
import net.duohuo.magappx.common.dataview.PicSlideAutoDataView;
import net.duohuo.magappx.common.dataview.PicSlideDataView;
import net.duohuo.magappx.common.dataview.model.PicSlideItem;
import net.duohuo.magappx.common.view.LocalListView;
import net.duohuo.magappx.video.viewholder.ShortVideoViewHolder;

/**
 * The start page: a pull list whose header holds the two slide banners, listing the short-video
 * cards.
 */
public class HomeActivity extends MagBaseActivity {
    static final String LIST_URL = "http://app.example/mag/circle/v1/show/showList";

    PicSlideDataView slideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LocalListView listView = (LocalListView) findViewById(R.id.list);

        DataPageRecycleAdapter adapter = new DataPageRecycleAdapter(this, LIST_URL) {
            @Override
            public MagViewHolder<JSONObject> createItemHolder(ViewGroup parent) {
                // Each list item is drawn by a ShortVideoViewHolder.
                return new ShortVideoViewHolder(context);
            }
        };
        slideView = new PicSlideDataView(this);
        // No pic items are set, so each banner is described only by its place and style.
        slideView.bindView(slide("home_top", 1));
        adapter.addHeader(slideView.getView());
        PicSlideAutoDataView autoView = new PicSlideAutoDataView(this);
        autoView.bindView(slide("home_auto", 2));
        adapter.addHeader(autoView.getView());
        // setAdapter also links the adapter to this list view, which is why refresh comes after
        // it.
        listView.setAdapter(adapter);
        adapter.refresh();
    }

    private static PicSlideItem slide(String place, int style) {
        PicSlideItem item = new PicSlideItem();
        item.setPlace(place);
        item.setStyle(style);
        item.setTitleShow(true);
        // "false" puts titles over the pictures, as PicSlideItem reads this field.
        item.setTitle_show_outside("false");
        return item;
    }

    @Override
    protected void onDestroy() {
        // Clears the top banner's pending messages before the activity is destroyed.
        slideView.removeAllMsg();
        super.onDestroy();
    }
}
