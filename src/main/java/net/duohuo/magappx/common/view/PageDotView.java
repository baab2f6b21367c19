/*
 * Builds one ImageView dot per page and listens to the bound pager's page changes to move the
 * checked image. Binding again clears the old dots and detaches the listener from the previous
 * pager, so only the newest pager drives the dots.
 */
package net.duohuo.magappx.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page of a pager, the current page's dot checked. A looping pager's
 * position is taken modulo the page count.
 */
public class PageDotView extends LinearLayout {
    private int dotSize;
    private int checkedRes;
    private int normalRes;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public PageDotView(Context context) {
        super(context);
    }

    public PageDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The gap on each side of a dot. */
    public void setDotSize(int dotSize) {
        // Read only when bindPageView creates the dots, so it must be set before binding; a later
        // change does not move existing dots.
        this.dotSize = dotSize;
    }

    /**
     * Both resources are read at each check, so a change shows from the next page selection.
     */
    public void setCheckBg(int checkedRes, int normalRes) {
        this.checkedRes = checkedRes;
        this.normalRes = normalRes;
    }

    public void bindPageView(ViewPager pager, final int count) {
        removeAllViews();
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(listener);
        }
        this.pager = pager;
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(dotSize, 0, dotSize, 0);
            addView(dot, params);
        }
        // With no pages there are no dots and no listener, which also avoids a modulo by zero.
        if (count == 0) {
            return;
        }
        // Example: a looping pager at position 201 with 4 pages checks dot 1.
        check(pager.getCurrentItem() % count);
        listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                check(position % count);
            }
        };
        pager.addOnPageChangeListener(listener);
    }

    private void check(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == index ? checkedRes : normalRes);
        }
    }
}
