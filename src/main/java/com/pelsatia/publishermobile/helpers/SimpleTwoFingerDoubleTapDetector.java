package com.pelsatia.publishermobile.helpers;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports two taps made with two fingers within the double-tap timeout. Any other touch is left
 * to the view, so clicks still work.
 */
public abstract class SimpleTwoFingerDoubleTapDetector implements View.OnTouchListener {
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    private long _firstDownTime = 0;
    private int _twoFingerTapCount = 0;

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (_firstDownTime == 0 || event.getEventTime() - _firstDownTime > TIMEOUT) {
                    _firstDownTime = event.getDownTime();
                    _twoFingerTapCount = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2)
                    _twoFingerTapCount++;
                break;
            case MotionEvent.ACTION_UP:
                if (_twoFingerTapCount == 2 && event.getEventTime() - _firstDownTime <= TIMEOUT) {
                    _firstDownTime = 0;
                    onTwoFingerDoubleTap();
                    return true;
                }
                break;
        }
        return false;
    }

    public abstract void onTwoFingerDoubleTap();
}
