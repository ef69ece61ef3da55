package com.zalnolin.touchpoint.controls;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.fmslib.FMSDevice;

/**
 * Leaves an empty space below every item of a RecyclerView.
 */
public class BottomSpaceItemDecorator extends RecyclerView.ItemDecoration {

    /**
     * The space in dp.
     */
    private final int space;

    /**
     * @param space the space below each item, in dp
     */
    public BottomSpaceItemDecorator(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = FMSDevice.dpToPx(parent.getContext(), space);
    }
}
