/*
 * Shows a banner carousel for a PicSlideItem. bindView hides the block for any other data and
 * sizes the pager from the item's style. It then requests the ad list for the item's place; when
 * the answer arrives, it fills an auto-scrolling, looping pager and binds one of two dot rows to
 * it. boundData and isTitleShow are the only state shared with the callback: boundData lets a late
 * answer see that the view was rebound, and isTitleShow picks the dot row.
 */
package net.duohuo.magappx.common.dataview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.kaiyuanrm.app.R;

import java.util.List;

import net.duohuo.core.dataview.DataView;
import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.core.util.IUtil;
import net.duohuo.magappx.common.dataview.model.PicItem;
import net.duohuo.magappx.common.dataview.model.PicSlideItem;
import net.duohuo.magappx.common.pagetools.UltraPagerAdapter;
import net.duohuo.magappx.common.pagetools.UltraViewPager;
import net.duohuo.magappx.common.view.PageDotView;

public class PicSlideAutoDataView extends DataView<Object> {

    /**
     * Set from the bound item on every bind and read again inside the network callback, so the
     * callback picks the dot row that matches the latest bind.
     */
    private Boolean isTitleShow;

    /**
     * PicSlideAutoDataView_ViewBinding writes these fields directly, which is why they are
     * package-visible rather than private.
     */
    @BindView(R.id.pic_slide_item)
    View picSlideItemV;
    @BindView(R.id.viewpager)
    UltraViewPager ultraViewPager;
    @BindView(R.id.style1)
    View style1V;
    @BindView(R.id.dot1s)
    PageDotView dot1V;
    @BindView(R.id.dot2s)
    PageDotView dot2V;
    @BindView(R.id.title)
    TextView titleV;


    public PicSlideAutoDataView(Context context) {
        super(context);
        mView = LayoutInflater.from(context).inflate(R.layout.pic_slide_demo_layout, null);
        setView(mView);
    }

    /**
     * Root of the inflated layout; it is also handed to every new UltraPagerAdapter.
     */
    private final View mView;
    private PagerAdapter adapter;
    /**
     * Last object passed to bindView; the network callback compares against it by reference.
     */
    private Object boundData;

    @Override
    public void bindView(Object data) {
        boundData = data;
        PicSlideItem picSlideItem;
        if (data instanceof PicSlideItem) {
            picSlideItem = (PicSlideItem) data;
        } else {
            picSlideItem = null;
        }

        //no data
        boolean hide = picSlideItem == null;
        picSlideItemV.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) return;
        
        // The cast only holds while the pager's parent in this layout is a RelativeLayout;
        // otherwise it throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ultraViewPager.getLayoutParams();
        isTitleShow = picSlideItem.getTitleShow();
        style1V.setVisibility(isTitleShow ? View.VISIBLE : View.GONE);
        dot1V.setVisibility(isTitleShow? View.GONE: View.VISIBLE);
        // Height is a number of 32nds of the screen width, computed in float and then truncated.
        // With a 1080 px width, style 1 gives 1080/32*14 = 472.5, so 472; style 2 gives 337 and
        // style 3 gives 202. Any other style keeps whatever height the layout params already hold.
        if(picSlideItem.getStyle() == 1){
            layoutParams.height = (int) ((float)IUtil.getDisplayWidth()/32 *14);
        }else if(picSlideItem.getStyle() == 2){
            layoutParams.height = (int) ((float)IUtil.getDisplayWidth()/32 *10);
        } else if(picSlideItem.getStyle() == 3){
            layoutParams.height = (int) ((float)IUtil.getDisplayWidth()/32 *6);
        }
        ultraViewPager.setLayoutParams(layoutParams);
        
        String placeUrl = "http://api.host.example/mag/operative/v1/ad/listNotEndByPlace";
        Net request = Net.url(placeUrl);
        request.param("place",picSlideItem.getPlace());
        request.showProgress(false);
        request.cache();
        // The pictures always come from this request; the bound item supplies only its place.
        request.get(new Task<Result>() {
            @Override
            public void onResult(Result result) {
                // An answer for an item that is no longer bound is dropped.
                if (boundData != data) return;
                // The check above compares references, so rebinding the very same item still lets
                // this answer through. A failed request hides the whole block.
                picSlideItemV.setVisibility(result.success() ? View.VISIBLE : View.GONE);
                if (!result.success()) return;

                // fastjson turns the list back into JSON text and parses it as PicItem objects. An
                // empty list hides the block just as a failure does.
                List<PicItem> picItems = JSON.parseArray(result.getList().toJSONString(), PicItem.class);
                boolean hide = picItems == null || picItems.size() == 0;
                picSlideItemV.setVisibility(hide ? View.GONE : View.VISIBLE);
                if (hide) return;
                
                
                // A new adapter is built for every successful answer and replaces the previous
                // one. Looping and auto-scroll are turned on only after the adapter is set.
                ultraViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
                adapter = new UltraPagerAdapter(picItems, mView, false);
                ultraViewPager.setAdapter(adapter);
                ultraViewPager.setInfiniteRatio(100);
                ultraViewPager.setInfiniteLoop(true);
                //设置自动轮播
                ultraViewPager.setAutoScroll(2000);

                // Both rows are cleared first so dots from an earlier bind never remain. The dots
                // count the real items, not the looped pages, and only the row that matches
                // isTitleShow is bound; dot1V is the row left visible when no title is shown.
                dot1V.removeAllViews();
                dot2V.removeAllViews();
                if (isTitleShow) {
                    dot2V.setDotSize(IUtil.dip2px(context, 1));
                    dot2V.setCheckBg(R.drawable.dot_selected, R.drawable.dot_normal);
                    dot2V.bindPageView(ultraViewPager.getViewPager(), picItems.size());
                } else {
                    dot1V.setDotSize(IUtil.dip2px(context, 1));
                    dot1V.setCheckBg(R.drawable.dot_selected, R.drawable.dot_normal);
                    dot1V.bindPageView(ultraViewPager.getViewPager(), picItems.size());
                }
            }
        });
    }
}
