/*
 * Wraps one ViewPager and chooses which adapter it gets. That is either the given adapter itself
 * or, when looping is on and there are at least two pages, a LoopAdapter that repeats the pages
 * infiniteRatio times, started in the middle so a user can swipe far both ways. The setters for
 * adapter, ratio and loop each call applyAdapter again, so they can come in any order, and each
 * call replaces the pager's adapter. Auto-scroll is a self-reposting Runnable that moves one page
 * forward each interval.
 */
package net.duohuo.magappx.common.pagetools;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A pager that can loop (its pages repeated infiniteRatio times, starting in the middle) and
 * advance by itself.
 */
public class UltraViewPager extends RelativeLayout {
    public enum ScrollMode {
        HORIZONTAL
    }

    private final ViewPager viewPager;
    private PagerAdapter adapter;
    private int infiniteRatio = 1;
    private boolean infiniteLoop;
    private int autoScrollInterval;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // The adapter is read on each run, so when looping is on it counts the repeated pages.
            PagerAdapter current = viewPager.getAdapter();
            if (current != null && current.getCount() > 1) {
                int next = viewPager.getCurrentItem() + 1;
                // Past the last position it jumps back to 0 without animation; otherwise it
                // animates one page forward. Example: with 3 pages and no loop, the items go 0, 1,
                // 2, then 0 again.
                viewPager.setCurrentItem(next < current.getCount() ? next : 0, next < current.getCount());
            }
            // It reposts even with fewer than two pages, so advancing begins as soon as pages
            // arrive.
            postDelayed(this, autoScrollInterval);
        }
    };

    public UltraViewPager(Context context) {
        this(context, null);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only horizontal paging is offered. */
    public void setScrollMode(ScrollMode mode) {
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        applyAdapter();
    }

    public void setInfiniteRatio(int infiniteRatio) {
        // Values below 1 become 1, so the looped count is never smaller than the real one.
        this.infiniteRatio = Math.max(1, infiniteRatio);
        applyAdapter();
    }

    public void setInfiniteLoop(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        applyAdapter();
    }

    /** Advances one page every interval milliseconds. */
    public void setAutoScroll(int interval) {
        autoScrollInterval = interval;
        // Any pending run is dropped first, so repeated calls keep a single advancing chain at the
        // newest interval.
        removeCallbacks(advance);
        postDelayed(advance, interval);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void applyAdapter() {
        if (adapter == null) {
            return;
        }
        // A single page never loops, so it cannot be swiped onto copies of itself.
        if (infiniteLoop && adapter.getCount() > 1) {
            viewPager.setAdapter(new LoopAdapter(adapter, infiniteRatio));
            // Starts at the first page of the middle copy. Example: 4 pages with ratio 100 give
            // 400 positions, and the pager starts at 4 * 50 = 200, which shows page 0 with 200
            // positions on each side. With the default ratio of 1 this is position 0.
            viewPager.setCurrentItem(adapter.getCount() * (infiniteRatio / 2), false);
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    /** The pages of an adapter repeated ratio times; each position maps to position % count. */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter real;
        private final int ratio;

        LoopAdapter(PagerAdapter real, int ratio) {
            this.real = real;
            this.ratio = ratio;
            // Change notices from the real adapter are passed on, so the pager recounts when the
            // real list changes.
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return real.getCount() * ratio;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The position is taken modulo the real count: with 4 pages, position 201 shows page
            // 1.
            return real.instantiateItem(container, position % real.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, position % real.getCount(), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            real.setPrimaryItem(container, position % real.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object object) {
            return real.isViewFromObject(view, object);
        }
    }
}
