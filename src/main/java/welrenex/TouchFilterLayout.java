/*
 * FrameLayout whose touch interception can be switched off.
 */
package welrenex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchFilterLayout extends FrameLayout {
    
    /**
     * Starts enabled, so the layout behaves like a plain FrameLayout until told otherwise.
     */
    private boolean touchEnabled = true;
    
    public TouchFilterLayout(Context context) {
        super(context);
    }
    
    public TouchFilterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TouchFilterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setTouchEnabled(boolean val) {
        this.touchEnabled = val;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled it returns false and never intercepts, so touch events go on to the child
        // views; when enabled FrameLayout's default decides.
        return this.touchEnabled ? super.onInterceptTouchEvent(event) : false;
    }
}
