/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a text
 * field with an action icon on the left and a clear button on the right.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zalnolin.fmslib.R;

/**
 * The left icon (a magnifier, or the drawableLeft of the layout) runs the left listener. The right
 * icon (a cross, or the drawableRight of the layout) shows while there is text; it empties the
 * field and then runs the right listener.
 */
public class FMSClearableEditText extends EditText {

    /**
     * Runs when the left icon is tapped; view is this field.
     */
    public interface OnLeftActionListener {
        void onLeftAction(View view);
    }

    /**
     * Runs after the right icon emptied the field.
     */
    public interface OnRightActionListener {
        void onRightAction();
    }

    private final Drawable leftDrawable;
    private final Drawable rightDrawable;
    private OnLeftActionListener listenerLeft;
    private OnRightActionListener listenerRight;
    /** The icon a touch went down on: -1 left, 1 right, 0 none. */
    private int touchedIcon;

    public FMSClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable[] drawables = getCompoundDrawables();
        leftDrawable = drawables[0] != null ? drawables[0] : getResources().getDrawable(R.drawable.fms_search);
        rightDrawable = drawables[2] != null ? drawables[2] : getResources().getDrawable(R.drawable.fms_clear);
        leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateIcons();
            }
        });
        updateIcons();
    }

    public void setListenerLeft(OnLeftActionListener listener) {
        listenerLeft = listener;
    }

    public void setListenerRight(OnRightActionListener listener) {
        listenerRight = listener;
    }

    private void updateIcons() {
        boolean hasText = getText() != null && getText().length() > 0;
        Drawable[] current = getCompoundDrawables();
        setCompoundDrawables(leftDrawable, current[1], hasText ? rightDrawable : null, current[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int icon = iconAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIcon = icon;
                if (icon != 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                int down = touchedIcon;
                touchedIcon = 0;
                if (down != 0) {
                    if (down == icon) {
                        if (icon < 0) {
                            if (listenerLeft != null) {
                                listenerLeft.onLeftAction(this);
                            }
                        } else {
                            setText("");
                            if (listenerRight != null) {
                                listenerRight.onRightAction();
                            }
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchedIcon = 0;
                break;
            default:
                if (touchedIcon != 0) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * -1 over the left icon, 1 over the right icon (when shown), 0 elsewhere.
     */
    private int iconAt(float x) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables[0] != null && x <= getCompoundPaddingLeft()) {
            return -1;
        }
        if (drawables[2] != null && x >= getWidth() - getCompoundPaddingRight()) {
            return 1;
        }
        return 0;
    }
}
