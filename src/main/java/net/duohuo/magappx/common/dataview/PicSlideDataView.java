/*
 * Shows a picture carousel for a PicSlideItem with titles, dot indicators and a timed
 * auto-advance. bindView sizes the pager from the item's style, chooses whether the title sits
 * outside or inside the picture, and installs a page listener. It then uses the item's own
 * pictures or, if it has none, fetches them by place through toNet. Both paths end in bindPic,
 * which builds one image view per item and restarts the handler loop, and in setDot, which binds
 * the dot rows. The handler, the page listener and picItems are shared: the listener reads
 * picItems for titles and pauses or restarts the handler around user drags.
 */
package net.duohuo.magappx.common.dataview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.kaiyuanrm.app.R;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.core.dataview.DataView;
import net.duohuo.core.fresco.FrescoImageView;
import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.core.util.IUtil;
import net.duohuo.magappx.UrlScheme;
import net.duohuo.magappx.common.dataview.model.PicItem;
import net.duohuo.magappx.common.dataview.model.PicSlideItem;
import net.duohuo.magappx.common.view.HorizontalScrollViewPager;
import net.duohuo.magappx.common.view.PageDotView;

public class PicSlideDataView extends DataView<PicSlideItem> implements View.OnClickListener {
    @BindView(R.id.viewpager)
    HorizontalScrollViewPager viewPager;
    @BindView(R.id.dot1s)
    PageDotView dot1V;
    @BindView(R.id.dot2s)
    PageDotView dot2V;
    @BindView(R.id.title)
    TextView titleV;
    @BindView(R.id.style1)
    View styleOutsideV;
    @BindView(R.id.style_inner)
    View styleInnerV;
    @BindView(R.id.pic_slide_item)
    View picSlideItemV;
    @BindView(R.id.title_inner)
    TextView titleInnerV;
    @BindView(R.id.normal_dot)
    PageDotView normalDot;

    /**
     * Current items, taken either from the bound item or from the network answer; the page
     * listener, bindPic and setDot all read this list.
     */
    private List<PicItem> picItems;
    /**
     * One image view per item, in the same order as picItems. The adapter serves pages straight
     * from this list, so the list must be rebuilt before the adapter is set again.
     */
    private ArrayList<FrescoImageView> topImages = new ArrayList<>();
    private HorizontalPagerAdapter adapter = new HorizontalPagerAdapter();
    /**
     * Message code for a single auto-advance step.
     */
    private static final int IMG =  0x0;

    /**
     * True from the start of a user drag until the next settling or idle state, so that only drags
     * restart the timer.
     */
    private boolean isDragging;
    private PicSlideItem boundData;
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Each IMG message moves the pager one page forward and posts the next step 3000 ms later, so
     * one message keeps the loop running until removeCallbacksAndMessages clears it. With three
     * images, index 2 gives (2+1)%3 = 0. The wrap back to the first page happens without
     * animation, while every other step animates.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == IMG) {

                int nextIndex = (viewPager.getCurrentItem() + 1) % topImages.size();
                if(nextIndex == 0) viewPager.setCurrentItem(nextIndex, false);
                else viewPager.setCurrentItem(nextIndex);
                handler.sendEmptyMessageDelayed(IMG, 3000);
            }
        };
    };

    LayoutInflater inflater;
    public PicSlideDataView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        View dv = inflater.inflate(R.layout.pic_slide_layout, null);
        setView(dv);
        viewPager.setHandler(handler);
    }

    @Override
    public void bindView(PicSlideItem data) {
        // Kept so that a late toNet answer can tell whether this item is still the bound one.
        boundData = data;
        boolean hide = data == null;
        picSlideItemV.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) return;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // The integer math multiplies before dividing, so only the final result truncates. With a
        // 1080 px width, style 1 gives 7560/16 = 472, style 2 gives 337, style 3 gives 202 and
        // style 4 gives 607. Any other style falls back to the style 1 height.
        switch (data.getStyle()){
            case 1:
                layoutParams.height = IUtil.getDisplayWidth() * 7/16;
                break;
            case 2:
                layoutParams.height = IUtil.getDisplayWidth() * 5/16;
                break;
            case 3:
                layoutParams.height = IUtil.getDisplayWidth() * 3/16;
                break;
            case 4:
                layoutParams.height = IUtil.getDisplayWidth() * 9/16;
                break;
            default:
                layoutParams.height = IUtil.getDisplayWidth() * 7/16;
                break;
        }
        viewPager.setLayoutParams(layoutParams);
        // Without title_show_outside, only the outside title is toggled and the inner one keeps
        // its previous visibility. "true" allows the outside title and hides the inner one,
        // "false" does the reverse, and any other string hides both. In each case a title is shown
        // only when titleShow is true.
        if(data.getTitle_show_outside() == null){
            styleOutsideV.setVisibility(data.getTitleShow() ? View.VISIBLE : View.GONE);
        }else{
            styleOutsideV.setVisibility("true".equals(data.getTitle_show_outside()) && data.getTitleShow() ? View.VISIBLE : View.GONE);
            styleInnerV.setVisibility("false".equals(data.getTitle_show_outside()) && data.getTitleShow() ? View.VISIBLE : View.GONE);
        }

        // Each bindView call replaces the page listener of the previous bind.
        addListener();

        // Pictures carried by the item are used directly with no request; only an item without
        // pictures triggers toNet.
        if(data.getPicItems() != null && data.getPicItems().size() > 0){
            picItems = data.getPicItems();
            bindPic();
            setDot(data);
        }else{
            toNet(data);
        }

    }

    /**
     * Fetches the ads for the place. If the item is still bound, it fills picItems, sets both
     * titles from the first item, and runs bindPic and then setDot. A failed or empty answer hides
     * the whole block.
     */
    private void toNet(PicSlideItem data) {
        String placeUrl = "http://api.host.example/mag/operative/v1/ad/listNotEndByPlace";
        Net request = Net.url(placeUrl);
        request.param("place",data.getPlace());
        request.showProgress(false);
        request.cache();
        request.get(new Task<Result>() {
            @Override
            public void onResult(Result result) {
                // An answer for an item that is no longer bound is dropped.
                if (boundData != data) return;
                picSlideItemV.setVisibility(result.success() ? View.VISIBLE : View.GONE);
                if (!result.success()) return;

                picItems = JSON.parseArray(result.getList().toJSONString(), PicItem.class);
                boolean hide = picItems == null || picItems.size() == 0;
                picSlideItemV.setVisibility(hide ? View.GONE : View.VISIBLE);
                if (hide) return;

                // The titles come from the first item because the pager starts on page 0.
                titleV.setText(picItems.get(0).getTitle());
                titleInnerV.setText(picItems.get(0).getTitle());
                bindPic();

                setDot(data);

            }
        });
    }

    /**
     * Rebuilds topImages to match picItems and sets the adapter again so the pager reloads its
     * pages. The auto-advance loop starts only when there is more than one item, and any pending
     * step is cleared first so that only one loop runs.
     */
    public void bindPic(){

        topImages.clear();
        for (int i = 0; i < picItems.size(); i++) {
            FrescoImageView imageView = new FrescoImageView(context);
            topImages.add(imageView);

            // An item without pictures keeps an empty page with no click; later items go on.
            if(picItems.get(i).getPicArr() == null || picItems.get(i).getPicArr().size() == 0){
                continue;
            }

            // Only the first picture of each item is shown.
            imageView.loadView(picItems.get(i).getPicArr().get(0).getUrl(), R.color.image_def);

            // The click listener and the tag are set only on items that have a picture, so onClick
            // always finds a PicItem tag.
            imageView.setOnClickListener(this);
            imageView.setTag(picItems.get(i));
        }

        // remove(i) shifts the later entries down, so i stays fixed and the loop stops once the
        // list is no longer than picItems.
        for (int i = picItems.size(); i < topImages.size();) {
            topImages.remove(i);
        }

        // Setting the adapter again makes the pager build its pages afresh, even though the same
        // adapter instance is reused.
        viewPager.setAdapter(adapter);

        if(picItems.size() > 1) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(IMG, 3000);
        }
    }

    /**
     * Clears all three dot rows. It binds dot2V when the title sits outside or the flag is absent,
     * and dot1V otherwise, each with picItems.size() dots. normalDot is bound only when neither
     * title block is visible, which depends on the visibilities bindView set just before;
     * otherwise it is hidden.
     */
    private void setDot(PicSlideItem data) {
        dot1V.removeAllViews();
        dot2V.removeAllViews();
        normalDot.removeAllViews();
        if ("true".equals(data.getTitle_show_outside()) || data.getTitle_show_outside() == null) {
            dot2V.setDotSize(IUtil.dip2px(context, 1));
            dot2V.setCheckBg(R.drawable.dot_selected, R.drawable.dot_normal);
            dot2V.bindPageView(viewPager, picItems.size());
        } else {
            dot1V.setDotSize(IUtil.dip2px(context, 1));
            dot1V.setCheckBg(R.drawable.dot_selected, R.drawable.dot_normal);
            dot1V.bindPageView(viewPager, picItems.size());
        }

        if(styleInnerV.getVisibility() == View.GONE && styleOutsideV.getVisibility() == View.GONE){
            normalDot.setDotSize(IUtil.dip2px(context, 1));
            normalDot.setCheckBg(R.drawable.dot_selected, R.drawable.dot_normal);
            normalDot.bindPageView(viewPager, picItems.size());
        }else{
            normalDot.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the listener of the previous bind before adding a new one, so listeners do not pile
     * up across binds. On the first call, pageListener is still null.
     */
    private void addListener() {
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Guards against page events that arrive before any items are set, and against
                // page indexes beyond the current list.
                if(picItems == null){
                    return;
                }else{
                    if(i < picItems.size()){
                        titleV.setText(picItems.get(i).getTitle());
                        titleInnerV.setText(picItems.get(i).getTitle());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // A drag cancels the pending step. When that drag ends, whichever of settling or
                // idle comes first restarts the 3000 ms timer, and clearing isDragging stops the
                // other state from restarting it again. Page changes made by the handler never set
                // isDragging, so they do not reset the timer here.
                switch (i) {
                    case ViewPager.SCROLL_STATE_DRAGGING://正在拖动
                        if (handler != null) {//取消定时任务
                            handler.removeCallbacksAndMessages(null);
                        }
                        isDragging = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (isDragging) {
                            isDragging = false;//手松开，重新开启定时任务
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                                handler.sendEmptyMessageDelayed(IMG, 3000);
                            }
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING://自已执行
                        if (isDragging) {//手松开，重新开启定时任务
                            isDragging = false;
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                                handler.sendEmptyMessageDelayed(IMG, 3000);
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The tag is the PicItem stored by bindPic; its link goes to UrlScheme.toUrl.
        PicItem item = (PicItem) view.getTag();
        UrlScheme.toUrl(context, item.getLink());
    }

    /**
     * Pages are the views held in topImages. Each view is stretched to fill its page, added when
     * the pager asks for it and removed when the pager discards it, and a view is matched to its
     * page by identity.
     */
    class HorizontalPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return topImages == null ? 0 : topImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = topImages.get(position);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Stops the auto-advance loop by clearing every pending message. Only the next bindPic with
     * more than one item, or the end of a user drag, starts it again.
     */
    public void removeAllMsg(){
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }
}
