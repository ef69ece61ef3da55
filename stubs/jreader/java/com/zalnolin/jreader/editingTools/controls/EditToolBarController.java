/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the annotation toolbar. Plain buttons; it keeps the chosen tool, colour and size for real.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;

/**
 * A bar of buttons shown at the top of the reader's screen while the edit mode is on: pen,
 * highlighter, straight line, four colours, a size slider, undo, redo, save and done. Each button
 * keeps its choice here and tells the screen through {@link OnCloseEditMode}; "done" leaves the
 * edit mode and asks the screen to save.
 */
public class EditToolBarController {

    /**
     * The screen's side of the annotation toolbar: it applies each choice to the page shown.
     */
    public interface OnCloseEditMode {
        /** Asks the screen to set the undo/redo buttons from the page shown. */
        void onRefreshBtnState();

        void onDrawingChange(int drawingTool, boolean isMultiline);

        void onChangeColor(int color);

        void onUndoBtnClick();

        void onRedoBtnClick();

        /** Saves the annotations of the page shown; also sent when the edit mode is left. */
        void onSaveAnnotation();

        void onSizeChanged(int progress);
    }

    private static final int[] kColors = {Color.RED, Color.BLUE, Color.BLACK, Color.YELLOW};
    private static final int kMaxSize = 30;

    private final OnCloseEditMode listener;
    private final HorizontalScrollView view;
    private final Button undoButton;
    private final Button redoButton;

    private int tool = DrawingSurface.kToolPen;
    private boolean multiline = true;
    private int color = kColors[0];
    private int size = 4;

    /**
     * Builds the bar (hidden) and adds it to rootView when that is a ViewGroup.
     */
    public EditToolBarController(Context context, EditToolBarManager manager, OnCloseEditMode listener, View rootView) {
        this.listener = listener;

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xEEF0F0F0);

        bar.addView(button(context, "Pen", v -> selectTool(DrawingSurface.kToolPen, true)));
        bar.addView(button(context, "Marker", v -> selectTool(DrawingSurface.kToolHighlighter, true)));
        bar.addView(button(context, "Line", v -> selectTool(DrawingSurface.kToolPen, false)));
        for (final int swatch : kColors) {
            View colorView = new View(context);
            int side = dp(context, 32);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8));
            colorView.setLayoutParams(params);
            colorView.setBackgroundColor(swatch);
            colorView.setOnClickListener(v -> selectColor(swatch));
            bar.addView(colorView);
        }
        SeekBar sizeBar = new SeekBar(context);
        sizeBar.setMax(kMaxSize);
        sizeBar.setProgress(size);
        sizeBar.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 120), ViewGroup.LayoutParams.WRAP_CONTENT));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    selectSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.addView(sizeBar);
        undoButton = button(context, "Undo", v -> listener.onUndoBtnClick());
        redoButton = button(context, "Redo", v -> listener.onRedoBtnClick());
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        bar.addView(undoButton);
        bar.addView(redoButton);
        bar.addView(button(context, "Save", v -> listener.onSaveAnnotation()));
        bar.addView(button(context, "Done", v -> {
            if (!manager.changeEditingMode()) {
                listener.onSaveAnnotation();
            }
        }));

        view = new HorizontalScrollView(context);
        view.addView(bar);
        view.setVisibility(View.GONE);
        if (rootView instanceof ViewGroup) {
            ((ViewGroup) rootView).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            view.bringToFront();
            listener.onRefreshBtnState();
        }
    }

    /**
     * Picks a tool and whether it draws free-hand (multiline) or straight lines.
     */
    private void selectTool(int tool, boolean multiline) {
        this.tool = tool;
        this.multiline = multiline;
        listener.onDrawingChange(tool, multiline);
    }

    private void selectColor(int color) {
        this.color = color;
        listener.onChangeColor(color);
    }

    private void selectSize(int size) {
        this.size = size;
        listener.onSizeChanged(size);
    }

    public int getTool() {
        return tool;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public void setUndoEnable(boolean enable) {
        undoButton.setEnabled(enable);
    }

    public void setRedoEnable(boolean enable) {
        redoButton.setEnabled(enable);
    }

    /**
     * A page's drawings changed: the screen sets the undo/redo buttons again.
     */
    public void refreshButtonStates() {
        listener.onRefreshBtnState();
    }

    /**
     * Lays the bar out again for the new screen size.
     */
    public void onConfigChanged() {
        view.requestLayout();
    }

    /**
     * Takes the bar off the screen.
     */
    public void destroy() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static Button button(Context context, String title, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(title);
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        return button;
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
