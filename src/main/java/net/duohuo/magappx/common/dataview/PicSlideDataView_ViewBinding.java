/*
 * Connects PicSlideDataView's nine package-visible view fields to the views of an inflated layout,
 * and releases them again. The constructor looks up each id in the source view, and the typed
 * lookups also check the view's class. ButterKnife's required lookups throw when an id is missing,
 * naming the field from the quoted string. styleOutsideV, styleInnerV and picSlideItemV stay plain
 * View, so they skip the class check. unbind nulls each field and then the target, so a second
 * unbind throws IllegalStateException.
 */
package net.duohuo.magappx.common.dataview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kaiyuanrm.app.R;

import net.duohuo.magappx.common.view.HorizontalScrollViewPager;
import net.duohuo.magappx.common.view.PageDotView;

public class PicSlideDataView_ViewBinding<T extends PicSlideDataView> implements Unbinder {
  protected T target;

  @UiThread
  public PicSlideDataView_ViewBinding(T target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", HorizontalScrollViewPager.class);
    target.dot1V = Utils.findRequiredViewAsType(source, R.id.dot1s, "field 'dot1V'", PageDotView.class);
    target.dot2V = Utils.findRequiredViewAsType(source, R.id.dot2s, "field 'dot2V'", PageDotView.class);
    target.titleV = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleV'", TextView.class);
    target.styleOutsideV = Utils.findRequiredView(source, R.id.style1, "field 'styleOutsideV'");
    target.styleInnerV = Utils.findRequiredView(source, R.id.style_inner, "field 'styleInnerV'");
    target.picSlideItemV = Utils.findRequiredView(source, R.id.pic_slide_item, "field 'picSlideItemV'");
    target.titleInnerV = Utils.findRequiredViewAsType(source, R.id.title_inner, "field 'titleInnerV'", TextView.class);
    target.normalDot = Utils.findRequiredViewAsType(source, R.id.normal_dot, "field 'normalDot'", PageDotView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.dot1V = null;
    target.dot2V = null;
    target.titleV = null;
    target.styleOutsideV = null;
    target.styleInnerV = null;
    target.picSlideItemV = null;
    target.titleInnerV = null;
    target.normalDot = null;

    this.target = null;
  }
}
