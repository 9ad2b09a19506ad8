/*
 * Turns touch input on a View into native calls, multiplying each position by ui_scaling while
 * passing velocities and scroll distances through unscaled. onTouch sees every raw event first,
 * reports a tap begin on the first finger down and a tap end on release, and then feeds the event
 * to a GestureDetectorCompat. The detector calls back into this same object for scrolls, flings,
 * long presses, confirmed single taps and double taps. isDragging is set by each scroll and
 * cleared on fling or release.
 */
package tortetec.touch;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import ixtanix.logging.Log;

public class AndroidGestureListener
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
    private static final boolean PRINT_DEBUG_INFO = false;

    private float ui_scaling = 1;
    private View view;
    private Log log = new Log(AndroidGestureListener.class, PRINT_DEBUG_INFO);
    private GestureDetectorCompat mDetector;
    private boolean isDragging;

    public AndroidGestureListener(Activity activity, View view)
    {
        mDetector = new GestureDetectorCompat(activity,this);
        // Registering as double-tap listener makes the detector hold back onSingleTapConfirmed
        // until it is sure no second tap follows.
        mDetector.setOnDoubleTapListener(this);
        isDragging = false;
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        log.d("onDown: " + get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_X)) + " " + get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_Y)));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The fling is seen while the detector handles ACTION_UP, after onTouch has already sent
        // OnTapEnd, so native code gets that tap end, then this drag with is_fling true, then
        // OnTapEnd again.
        OnDrag(get_ui_scaled_value(e2.getX()),
                get_ui_scaled_value(e2.getY()),
                velocityX,velocityY,true);
        isDragging = false;
        OnTapEnd();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        OnLongPress(get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_X)),
                get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_Y)));
        log.d("onLongPress: ");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // With ui_scaling 2 and e2.getX() of 100, x becomes 200, but distanceX is passed as the
        // detector gave it.
        OnDrag(get_ui_scaled_value(e2.getX()),
               get_ui_scaled_value(e2.getY()),
               distanceX,distanceY,false);
        isDragging = true;
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        log.d("Input: "+event.getAction());
        float x = get_ui_scaled_value(event.getX());
        float y = get_ui_scaled_value(event.getY());
        // Pointer-down and pointer-up actions from extra fingers carry other action values, so
        // only the first finger down and the last finger up reach these branches.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            OnTapBegin(x,y);
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(isDragging)
            {
                isDragging = false;
            }
            OnTapEnd();
        }
        // The detector is fed after this method's own callbacks, so OnTapBegin reaches native code
        // before any gesture callback caused by the same event.
        mDetector.onTouchEvent(event);
        // Returning true consumes the event, so the view keeps delivering the rest of the gesture
        // to this listener.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        log.d("onShowPress: ");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        log.d("onSingleTapUp: ");
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        OnDoubleTap(get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_X)),
                get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_Y)));
        log.d("onDoubleTap: ");
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        log.d("onDoubleTapEvent: ");
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        OnTap(get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_X)),
                get_ui_scaled_value(e.getAxisValue(MotionEvent.AXIS_Y)));
        log.d("onSingleTapConfirmed: ");
        return true;
    }

    private float get_ui_scaled_value(float value)
    {
        return value * ui_scaling;
    }

    /**
     * Zero or negative values are ignored and the previous factor is kept. The starting factor is
     * 1.
     */
    public void set_ui_scaling(float scaling)
    {
        if(scaling > 0)
            ui_scaling = scaling;
    }

    private native void OnTap(float x, float y);
    private native void OnTapBegin(float x, float y);
    private native void OnTapEnd();
    private native void OnLongPress(float x, float y);
    private native void OnDrag(float x, float y, float dx, float dy, boolean is_fling);
    private native void OnDoubleTap(float x, float y);
}
