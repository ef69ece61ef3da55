package com.zalnolin.touchpoint.fragments;

import android.view.MotionEvent;

/**
 * Implemented by a document screen that wants the touches no view of the activity took
 * (TPMainActivity.onTouchEvent forwards them to the current document fragment).
 */
public interface ActivityTouchEvents {

    /**
     * @return true when the touch was used, so the activity does not handle it further.
     */
    boolean onTouchEvent(MotionEvent event);
}
