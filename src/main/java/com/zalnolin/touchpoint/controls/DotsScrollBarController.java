package com.zalnolin.touchpoint.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSDevice;

/**
 * A row of dots under a pager, one per page, with the current page's dot in the selected colour.
 */
public class DotsScrollBarController {

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;

    private View[] dots = new View[0];
    private int selectedColor;
    private int color;

    /**
     * Replaces the layout's views with count dots.
     *
     * @param context       context for the dot views
     * @param layout        the row that receives the dots
     * @param selected      the page whose dot is selected
     * @param count         the number of pages
     * @param selectedColor the colour of the selected dot
     * @param color         the colour of the other dots
     */
    public void createDotScrollBar(Context context, LinearLayout layout, int selected, int count,
                                   int selectedColor, int color) {
        this.selectedColor = selectedColor;
        this.color = color;

        layout.removeAllViews();
        dots = new View[count];

        int size = FMSDevice.dpToPx(context, DOT_SIZE_DP);
        int margin = FMSDevice.dpToPx(context, DOT_MARGIN_DP);
        for (int i = 0; i < count; i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(params);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            dots[i] = dot;
            layout.addView(dot);
        }

        updateIndicator(selected);
    }

    /**
     * Selects the dot of the given page.
     */
    public void updateIndicator(int page) {
        for (int i = 0; i < dots.length; i++) {
            ((GradientDrawable) dots[i].getBackground()).setColor(i == page ? selectedColor : color);
        }
    }
}
