/*
 * Turns a list of PicItem entries into pager pages. Each page is a new FrescoImageView showing the
 * item's first picture, tagged with its item so the one shared click handler can open that item's
 * link. The pager reports its current page through setPrimaryItem, which writes that item's title
 * into the title view found in the banner view.
 */
package net.duohuo.magappx.common.pagetools;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.kaiyuanrm.app.R;

import java.util.List;

import net.duohuo.core.fresco.FrescoImageView;
import net.duohuo.core.util.IUtil;
import net.duohuo.magappx.UrlScheme;
import net.duohuo.magappx.common.dataview.model.PicItem;

/**
 * One image page per item; a click opens the item's link, and the banner's title names the
 * current page.
 */
public class UltraPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final List<PicItem> items;
    private final TextView titleV;
    private final boolean roundCorners;

    public UltraPagerAdapter(List<PicItem> items, View bannerView, boolean roundCorners) {
        this.items = items;
        // The title view is looked up once, so the banner view must already contain R.id.title
        // when the adapter is built.
        this.titleV = (TextView) bannerView.findViewById(R.id.title);
        this.roundCorners = roundCorners;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PicItem item = items.get(position);
        FrescoImageView imageView = new FrescoImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (roundCorners) {
            // The 8dp radius is converted to pixels for the screen's density.
            imageView.setRoundingParams(RoundingParams.fromCornersRadius(IUtil.dip2px(container.getContext(), 8)));
        }
        // An item without pictures still gets a page and a click target, only with no image
        // loaded.
        if (item.getPicArr() != null && item.getPicArr().size() > 0) {
            imageView.loadView(item.getPicArr().get(0).getUrl(), R.color.image_def);
        }
        // onClick reads the item back from this tag to find the link to open.
        imageView.setTag(item);
        imageView.setOnClickListener(this);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this for the page it shows, so the title follows each swipe. Under
        // UltraViewPager's LoopAdapter the position arrives already reduced to this list's range.
        titleV.setText(items.get(position).getTitle());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View view) {
        UrlScheme.toUrl(view.getContext(), ((PicItem) view.getTag()).getLink());
    }
}
