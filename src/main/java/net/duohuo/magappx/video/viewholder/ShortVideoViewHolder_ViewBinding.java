/*
 * Looks up each view the short-video card holder needs by id in the inflated layout and stores it
 * in the holder's fields, and clears those fields again on unbind. Utils.findRequiredView and
 * findRequiredViewAsType throw when an id is missing or the view has a different type, and the
 * field name is put in the message. After unbind the target is null, so a second unbind throws.
 */
package net.duohuo.magappx.video.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kaiyuanrm.app.R;

import net.duohuo.core.fresco.FrescoImageView;

/**
 * Binds the annotated fields of ShortVideoViewHolder to views inside the card.
 */
public class ShortVideoViewHolder_ViewBinding<T extends ShortVideoViewHolder> implements Unbinder {
  /**
   * The bound holder. It is non-null from construction until unbind, and that is how unbind
   * detects a repeated call.
   */
  protected T target;

  @UiThread
  public ShortVideoViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // layoutV, contentLayoutV and playV use findRequiredView and are kept as plain View, so any
    // view type fits them. The AsType lookups cast, so a layout that changes one of those views'
    // class fails here at bind time.
    target.layoutV = Utils.findRequiredView(source, R.id.layout, "field 'layoutV'");
    target.picV = Utils.findRequiredViewAsType(source, R.id.pic, "field 'picV'", FrescoImageView.class);
    target.headTagV = Utils.findRequiredViewAsType(source, R.id.head_tag, "field 'headTagV'", FrescoImageView.class);
    target.headV = Utils.findRequiredViewAsType(source, R.id.head, "field 'headV'", FrescoImageView.class);
    target.nameV = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameV'", TextView.class);
    target.contentV = Utils.findRequiredViewAsType(source, R.id.content, "field 'contentV'", TextView.class);
    target.contentLayoutV = Utils.findRequiredView(source, R.id.content_layout, "field 'contentLayoutV'");
    target.applaudIconV = Utils.findRequiredViewAsType(source, R.id.applaud_icon, "field 'applaudIconV'", ImageView.class);
    target.applaudV = Utils.findRequiredViewAsType(source, R.id.applaud_layout, "field 'applaudV'", LinearLayout.class);
    target.numV = Utils.findRequiredViewAsType(source, R.id.num, "field 'numV'", TextView.class);
    target.clickV = Utils.findRequiredViewAsType(source, R.id.click, "field 'clickV'", TextView.class);
    target.playV = Utils.findRequiredView(source, R.id.icon_play, "field 'playV'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Stops a second unbind from running over fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.layoutV = null;
    target.picV = null;
    target.headTagV = null;
    target.headV = null;
    target.nameV = null;
    target.contentV = null;
    target.contentLayoutV = null;
    target.applaudIconV = null;
    target.applaudV = null;
    target.numV = null;
    target.clickV = null;
    target.playV = null;

    // The target is cleared last so that the check above catches every later call.
    this.target = null;
  }
}
