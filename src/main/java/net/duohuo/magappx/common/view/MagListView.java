/*
 * A vertical layout holding a pull header, a two-column staggered RecyclerView and a pull footer.
 * onInterceptTouchEvent takes a gesture from the list once the finger moves past the touch slop
 * toward an end the list cannot scroll further to. onTouchEvent then grows the chosen box and, on
 * release, hands the pulled share to the subclass. Release leaves the box's height as it is until
 * onTopBack or onUpdateBottom closes it.
 */
package net.duohuo.magappx.common.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaiyuanrm.app.R;

import net.duohuo.core.util.IUtil;
import net.duohuo.magappx.DataPageRecycleAdapter;

/**
 * A two-column list with a pull-down header and a pull-up footer. A pull opens the header (at the
 * top) or footer (at the end) by half the finger's travel; on release the share of the full pull
 * distance reaches onTopUp or onBottomUp.
 */
public abstract class MagListView extends LinearLayout {
    protected View topBox;
    protected View footBox;
    protected final RecyclerView recyclerView;
    private final int maxPull;
    private final int touchSlop;
    private DataPageRecycleAdapter pageAdapter;
    private float downY;
    private View pulling;

    public MagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // This caps a box's height at 80dp in pixels; it is also the distance that counts as a
        // full pull.
        maxPull = IUtil.dip2px(context, 80);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        topBox = LayoutInflater.from(context).inflate(R.layout.pull_box, this, false);
        ((TextView) topBox.findViewById(R.id.tips)).setText("下拉刷新");
        footBox = LayoutInflater.from(context).inflate(R.layout.pull_box, this, false);
        ((TextView) footBox.findViewById(R.id.tips)).setText("上拉加载更多");
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        addView(topBox);
        // Zero height with weight 1 gives the list all the room the two boxes do not take.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footBox);
    }

    /** Released after pulling the header down by percent of the full distance. */
    public abstract boolean onTopUp(float percent);

    /** Released after pulling the footer up by percent of the full distance. */
    public abstract boolean onBottomUp(float percent);

    public void setAdapter(DataPageRecycleAdapter adapter) {
        pageAdapter = adapter;
        // The adapter is handed this view before the RecyclerView is given the adapter.
        adapter.setListView(this);
        recyclerView.setAdapter(adapter);
    }

    public DataPageRecycleAdapter getPageAdapter() {
        return pageAdapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Closes the header, showing tips. */
    public void onTopBack(boolean success, String tips) {
        close(topBox, tips);
    }

    /** Closes the footer after a page of loaded items (0: nothing more). */
    public void onUpdateBottom(int loaded) {
        // A load that adds no items switches the footer to its no-more text.
        close(footBox, loaded > 0 ? "上拉加载更多" : "没有更多了");
    }

    private void close(View box, String tips) {
        // Restores a box's idle look, with the arrow shown and the spinner hidden, and then
        // collapses it to zero height.
        box.findViewById(R.id.array).setVisibility(VISIBLE);
        box.findViewById(R.id.progressBar).setVisibility(GONE);
        ((TextView) box.findViewById(R.id.tips)).setText(tips);
        setBoxHeight(box, 0);
    }

    private static void setBoxHeight(View box, int height) {
        ViewGroup.LayoutParams params = box.getLayoutParams();
        params.height = height;
        box.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts fresh, and the pull direction is measured from this down
                // point.
                downY = ev.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Dragging down past the slop while the list cannot scroll up pulls the header;
                // dragging up past the slop at the list's end pulls the footer.
                if (dy > touchSlop && !recyclerView.canScrollVertically(-1)) {
                    pulling = topBox;
                } else if (dy < -touchSlop && !recyclerView.canScrollVertically(1)) {
                    pulling = footBox;
                }
                // Returning true takes the rest of the gesture away from the list.
                return pulling != null;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach this view without an intercept run the same test. Accepting the down
        // event keeps the gesture coming here.
        if (pulling == null && !onInterceptTouchEvent(ev)) {
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        // The box opens by half the finger's travel, capped at maxPull. Example: with maxPull at
        // 160px, a 200px drag opens 100px and a 400px drag opens 160px.
        int height = (int) Math.min(maxPull, Math.abs(ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setBoxHeight(pulling, height);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: 100px of 160px gives 0.625, and a capped pull gives 1.0.
                float percent = (float) height / maxPull;
                View released = pulling;
                // Cleared before the callback, so the next gesture starts with no box chosen.
                pulling = null;
                return released == topBox ? onTopUp(percent) : onBottomUp(percent);
        }
        return true;
    }
}
