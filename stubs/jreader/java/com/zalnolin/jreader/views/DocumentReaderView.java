/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the reader for the pages of a PDF document.
 */
package com.zalnolin.jreader.views;

import android.content.Context;
import android.view.View;

import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PageView;

/**
 * A ReaderView of PageViews. When a page comes into view, its annotation layer takes the
 * annotation toolbar's current tool, colour and size, and the toolbar's undo/redo buttons follow
 * that page's own history.
 */
public class DocumentReaderView extends ReaderView {

    public DocumentReaderView(Context context) {
        super(context);
    }

    @Override
    public void onMoveToChild(View pageView, int viewIndex) {
        super.onMoveToChild(pageView, viewIndex);
        if (!(pageView instanceof PageView)) {
            return;
        }
        DrawingSurface surface = ((PageView) pageView).getPdfEditingSurface();
        EditToolBarController toolbar = EditToolBarManager.getInstance(getContext()).getToolbar();
        if (surface == null || toolbar == null) {
            return;
        }
        surface.setCurrentdrawingObject(toolbar.getTool(), toolbar.isMultiline());
        surface.setColor(toolbar.getColor());
        surface.setSize(toolbar.getSize());
        toolbar.setUndoEnable(surface.hasMoreUndo());
        toolbar.setRedoEnable(surface.hasMoreRedo());
    }
}
