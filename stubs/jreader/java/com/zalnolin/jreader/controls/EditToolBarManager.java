/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the annotation editing state of the open document.
 */
package com.zalnolin.jreader.controls;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;

/**
 * One per process until {@link #destroy()}: whether annotating is allowed, whether the edit mode
 * is on, the annotation toolbar, the folder the annotations are saved in and the merged PDF.
 */
public class EditToolBarManager {

    private static EditToolBarManager instance;

    private final Context context;
    private boolean enableEditing;
    private boolean editMode;
    private EditToolBarController toolbar;
    private String documentsFolderPath;
    private String mergedPdfPath;

    private EditToolBarManager(Context context) {
        this.context = context;
    }

    public static synchronized EditToolBarManager getInstance(Context context) {
        if (instance == null) {
            instance = new EditToolBarManager(context);
        }
        return instance;
    }

    /**
     * Allows or forbids annotating.
     */
    public void setEnableEditing(boolean enableEditing) {
        this.enableEditing = enableEditing;
    }

    public boolean isEnableEditing() {
        return enableEditing;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Enters the edit mode (shows the toolbar) or leaves it (hides it). Returns true when the edit
     * mode is now on; false when it was left (or annotating is not allowed).
     */
    public boolean changeEditingMode() {
        editMode = enableEditing && !editMode;
        if (toolbar != null) {
            toolbar.setVisible(editMode);
        }
        return editMode;
    }

    /**
     * Builds the annotation toolbar (hidden) into rootView; its buttons report to listener. The
     * new screen starts outside the edit mode.
     */
    public EditToolBarController createToolbar(EditToolBarController.OnCloseEditMode listener, View rootView) {
        if (toolbar != null) {
            toolbar.destroy();
        }
        editMode = false;
        toolbar = new EditToolBarController(context, this, listener, rootView);
        return toolbar;
    }

    public EditToolBarController getToolbar() {
        return toolbar;
    }

    /**
     * A page's drawings changed; the toolbar's undo/redo buttons follow.
     */
    public void onDrawingChanged() {
        if (toolbar != null) {
            toolbar.refreshButtonStates();
        }
    }

    /**
     * The folder the annotations of the open document are saved in.
     */
    public void setDocumentsFolderPath(String documentsFolderPath) {
        this.documentsFolderPath = documentsFolderPath;
    }

    public String getDocumentsFolderPath() {
        return documentsFolderPath;
    }

    /**
     * Writes "merged.pdf" in the annotations folder from the open document and returns whether
     * it was written. This stand-in copies the document's pages; it writes no annotation drawings
     * into the PDF (it draws no PDF content). pageSize is the page size the drawings were made at.
     */
    public boolean mergeAnnotationsToPdf(PDFRenderManager core, PointF pageSize) {
        if (core == null || documentsFolderPath == null) {
            return false;
        }
        File merged = new File(documentsFolderPath, "merged.pdf");
        try {
            FMSFile.copyFile(new File(core.getPath()), merged);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mergedPdfPath = merged.getAbsolutePath();
        return true;
    }

    /**
     * Path of the PDF written by the last successful merge, or null.
     */
    public String getMergedPdfPath() {
        return mergedPdfPath;
    }

    /**
     * Leaves the edit mode, takes the toolbar off the screen and forgets this document's state.
     */
    public void destroy() {
        editMode = false;
        if (toolbar != null) {
            toolbar.destroy();
            toolbar = null;
        }
        synchronized (EditToolBarManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
