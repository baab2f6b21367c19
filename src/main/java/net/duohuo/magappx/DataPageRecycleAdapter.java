/*
 * Loads pages from a URL through Net and keeps their items in one list behind any header views.
 * refresh loads page 1 and replaces the items; next loads the page after the last one that
 * succeeded and appends to them; only one load runs at a time. After each attempt the attached
 * MagListView, if there is one, is told to close its top or bottom indicator. Positions below the
 * header count map to headers, and the rest map to items shifted by that count.
 */
package net.duohuo.magappx;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.magappx.common.view.MagListView;

/**
 * Pages JSON items from a URL (parameters p = page, step = page size; the answer's list and
 * hasmore) and shows each through the holder its subclass makes. Header views come first, each
 * across the whole width.
 */
public abstract class DataPageRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = -1;
    private static final int STEP = 10;

    protected final Context context;
    private final String url;
    private final List<View> headers = new ArrayList<>();
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Last page loaded successfully; it is 0 before the first load, so calling next() before
     * refresh() asks for page 1 and replaces the items.
     */
    private int page;
    /**
     * Taken from the answer's hasmore field; true until the first successful answer.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight.
     */
    private boolean loading;
    private MagListView listView;

    public DataPageRecycleAdapter(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** Makes the holder that shows items. */
    public abstract MagViewHolder<JSONObject> createItemHolder(ViewGroup parent);

    public void addHeader(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    /** The list whose header and footer close when a page arrives. */
    public void setListView(MagListView listView) {
        this.listView = listView;
    }

    public List<JSONObject> getItems() {
        return items;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /** Loads the first page again, replacing the items. */
    public void refresh() {
        load(1);
    }

    /** Loads the page after the last one loaded, appending its items. */
    public void next() {
        load(page + 1);
    }

    private void load(final int target) {
        if (loading) {
            // A load that starts while another is running is not sent, but the list still gets its
            // done signal so its indicator closes, with a count of 0 for a bottom load.
            pageDone(target, 0);
            return;
        }
        loading = true;
        Net.url(url).param("p", target).param("step", STEP).showProgress(false).get(new Task<Result>() {
            @Override
            public void onResult(Result result) {
                loading = false;
                JSONArray list = result.getList();
                if (result.success()) {
                    if (target == 1) {
                        // Items are cleared only once page 1 has succeeded, so a failed refresh
                        // keeps the old items on screen.
                        items.clear();
                    }
                    for (int i = 0; i < list.size(); i++) {
                        items.add(list.getJSONObject(i));
                    }
                    // page advances only on success, so after a failed next the same page number
                    // is asked for again.
                    page = target;
                    // A missing hasmore field reads as false, which stops further pages.
                    hasMore = result.json().getBooleanValue("hasmore");
                    notifyDataSetChanged();
                }
                // A failed answer reports 0 items to the list.
                pageDone(target, result.success() ? list.size() : 0);
            }

            @Override
            public void onError() {
                loading = false;
                pageDone(target, 0);
            }
        });
    }

    private void pageDone(int target, int count) {
        if (listView == null) {
            return;
        }
        // Any page-1 load, whether from refresh or a first next, closes the top indicator with a
        // done message.
        if (target == 1) {
            listView.onTopBack(true, "刷新完成");
        } else {
            listView.onUpdateBottom(count);
        }
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each header gets its own type, -1 for the first and -2 for the second, so
        // onCreateViewHolder can find its view from the type; all items share type 0.
        return position < headers.size() ? TYPE_HEADER - position : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType <= TYPE_HEADER) {
            // Reverses the numbering: type -3 gives header index 2.
            View header = headers.get(TYPE_HEADER - viewType);
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A full-span layout makes a header cover every column of a staggered grid.
            params.setFullSpan(true);
            header.setLayoutParams(params);
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return createItemHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders are plain ViewHolders and are skipped; item positions are shifted by the
        // header count, so with 2 headers position 5 shows item 3.
        if (holder instanceof MagViewHolder) {
            ((MagViewHolder<JSONObject>) holder).bindValue(items.get(position - headers.size()), position - headers.size());
        }
    }

    /** A holder whose fields are bound through its _ViewBinding. */
    public abstract static class MagViewHolder<T> extends RecyclerView.ViewHolder {
        public MagViewHolder(View itemView) {
            super(itemView);
            // Binding in the constructor fills the subclass's fields before bindValue is first
            // called.
            ButterKnife.bind(this, itemView);
        }

        public abstract void bindValue(T item, int position);
    }
}
