package net.duohuo.core.dataview;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;

/**
 * A piece of a screen that shows one value: its view is bound through the subclass's _ViewBinding
 * and added by the host with getView().
 */
public abstract class DataView<T> {
    public Context context;
    private View view;

    public DataView(Context context) {
        this.context = context;
    }

    public void setView(View view) {
        this.view = view;
        ButterKnife.bind(this, view);
    }

    public View getView() {
        return view;
    }

    public abstract void bindView(T data);
}
