package net.duohuo.magappx.common.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager inside a vertical list: it keeps its horizontal drags from the list (as a ViewPager does
 * once such a drag starts), leaves vertical ones to it, and holds the banner's auto-advance
 * (message 0 of the handler it is given) while a finger is on it.
 */
public class HorizontalScrollViewPager extends ViewPager {
    private static final int ADVANCE = 0;
    private static final int ADVANCE_DELAY = 3000;
    private Handler handler;
    private boolean held;

    public HorizontalScrollViewPager(Context context) {
        super(context);
    }

    public HorizontalScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (handler != null && handler.hasMessages(ADVANCE)) {
                    held = true;
                    handler.removeMessages(ADVANCE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (held) {
                    held = false;
                    handler.removeMessages(ADVANCE);
                    handler.sendEmptyMessageDelayed(ADVANCE, ADVANCE_DELAY);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
