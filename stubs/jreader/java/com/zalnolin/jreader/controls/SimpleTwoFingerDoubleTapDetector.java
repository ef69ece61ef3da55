/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * recognises a double tap made with two fingers.
 */
package com.zalnolin.jreader.controls;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Fed with a view's touch events, it calls {@link #onTwoFingerDoubleTap()} when two fingers
 * touch down and lift together twice in a row, each tap shorter than the tap timeout and the
 * second starting within the double-tap timeout of the first.
 */
public abstract class SimpleTwoFingerDoubleTapDetector {

    private static final int kTimeout = ViewConfiguration.getDoubleTapTimeout() + 100;

    private long firstDownTime;
    private boolean separateTouches;
    private int twoFingerTapCount;

    public abstract void onTwoFingerDoubleTap();

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (firstDownTime == 0 || event.getEventTime() - firstDownTime > kTimeout) {
                    reset(event.getDownTime());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    twoFingerTapCount++;
                } else {
                    separateTouches = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (separateTouches) {
                    reset(0);
                } else if (twoFingerTapCount == 2 && event.getEventTime() - firstDownTime < kTimeout) {
                    onTwoFingerDoubleTap();
                    firstDownTime = 0;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 2) {
                    separateTouches = true;
                }
                break;
            default:
                break;
        }
    }

    private void reset(long time) {
        firstDownTime = time;
        separateTouches = false;
        twoFingerTapCount = 0;
    }
}
