package ws.evvirex.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scrolling follows the enabled state set through setEnabled.
 */
public class LockableScrollView extends ScrollView {

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private boolean mScrollable = true;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mScrollable = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        switch (ev.getAction()) {
            // A false return on ACTION_DOWN declines the gesture, so later events of that touch
            // skip this view.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return mScrollable; // mScrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Returning false while locked leaves touches to the children instead of starting a scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if we are not scrollable
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
