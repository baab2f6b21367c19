/*
 * Connects PicSlideAutoDataView's six package-visible view fields to the views of an inflated
 * layout, and releases them again. The constructor looks up each id in the source view and assigns
 * the result. ButterKnife's required lookups throw if an id is missing, and the typed ones also
 * throw if the view has the wrong class; the quoted field names appear in those errors. unbind
 * nulls every field and then the target, so calling it a second time throws.
 */
package net.duohuo.magappx.common.dataview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kaiyuanrm.app.R;

import net.duohuo.magappx.common.pagetools.UltraViewPager;
import net.duohuo.magappx.common.view.PageDotView;

public class PicSlideAutoDataView_ViewBinding<T extends PicSlideAutoDataView> implements Unbinder {
  protected T target;

  @UiThread
  public PicSlideAutoDataView_ViewBinding(T target, View source) {
    this.target = target;

    target.picSlideItemV = Utils.findRequiredView(source, R.id.pic_slide_item, "field 'picSlideItemV'");
    target.ultraViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'ultraViewPager'", UltraViewPager.class);
    target.style1V = Utils.findRequiredView(source, R.id.style1, "field 'style1V'");
    target.dot1V = Utils.findRequiredViewAsType(source, R.id.dot1s, "field 'dot1V'", PageDotView.class);
    target.dot2V = Utils.findRequiredViewAsType(source, R.id.dot2s, "field 'dot2V'", PageDotView.class);
    target.titleV = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.picSlideItemV = null;
    target.ultraViewPager = null;
    target.style1V = null;
    target.dot1V = null;
    target.dot2V = null;
    target.titleV = null;

    this.target = null;
  }
}
