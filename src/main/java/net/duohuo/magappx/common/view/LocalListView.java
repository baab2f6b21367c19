/*
 * Overrides a list view's pull-down-refresh and pull-up-load gestures: when the public isHasMore
 * flag is set, each gesture is ended locally instead of going to the page adapter. Past the
 * threshold, each handler first puts its header or footer box into a loading state (arrow hidden,
 * progress shown, 60dp tall, tip text), then finishes the gesture itself or calls the adapter's
 * refresh or next.
 */
package net.duohuo.magappx.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kaiyuanrm.app.R;

import net.duohuo.core.util.IUtil;

public class LocalListView extends MagListView {

    /**
     * Set by outside code; when true, both gestures skip the adapter.
     */
    public boolean isHasMore = false; //本地是否还有数据

    public LocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTopUp(float percent) {
        //下拉刷新
        float v = percent * 1.2f;
        // Percent is scaled by 1.2, so refresh starts from about 0.834: 0.9 gives 1.08 and
        // refreshes, 0.8 gives 0.96 and cancels.
        if (v >= 1) {
            topBox.findViewById(R.id.array).setVisibility(View.GONE);
            topBox.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = topBox.getLayoutParams();
            layoutParams.height = IUtil.dip2px(getContext(), 60);
            topBox.setLayoutParams(layoutParams);
            TextView textView = (TextView) topBox.findViewById(R.id.tips);
            textView.setText("加载中...");
            // With no adapter, the refresh is reported done at once.
            if(getPageAdapter()==null) {
                onTopBack(true, "刷新完成");
            }else {
                if (isHasMore) { //如果本地还有数据
                    onTopBack(true, "刷新完成");
                } else {
                    getPageAdapter().refresh();
                }
            }
            return true;
        } else {
            onTopBack(false, "取消刷新");
            return true;
        }
    }

    @Override
    public boolean onBottomUp(float percent) {
        //加载更多
        if (percent >= 0.8) {
            // With no footer box, nothing loads, but true is still returned.
            if (footBox != null) {
                footBox.findViewById(R.id.array).setVisibility(View.GONE);
                footBox.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = footBox.getLayoutParams();
                layoutParams.height = IUtil.dip2px(getContext(), 60);
                footBox.setLayoutParams(layoutParams);
                TextView textView = (TextView) footBox.findViewById(R.id.tips);
                textView.setText("加载更多数据中...");

                if(isHasMore){
                    onUpdateBottom(0);
                } else if ( getPageAdapter() != null && getPageAdapter().hasMore()) {
                    getPageAdapter().next();
                } else {
                    onUpdateBottom(0);
                }
            }
            return true;
        } else {
            // Below the 0.8 threshold, the footer is reset and false is returned.
            onUpdateBottom(0);
            return false;
        }
    }


}
