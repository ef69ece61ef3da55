package com.zalnolin.touchpoint.controls;

import android.os.Handler;
import android.widget.LinearLayout;

import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.documentlist.BaseDocumentSectionController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;

/**
 * The documents list of the standard library: one section per visible category of the current
 * library (root categories, then the saved and downloaded categories), built in the container by
 * the target's section controller. A section's id is its position in the list.
 */
public class TPDocumentsListController {

    private final BaseDocumentSectionController sectionController;

    /**
     * The category of each section, by section id. Touched on the UI thread only.
     */
    private final ArrayList<TPCategory> sectionCategories = new ArrayList<>();

    /**
     * Set by the first fill; null until the list has been filled.
     */
    private OnDocumentClickListener listener;

    public TPDocumentsListController(TPMainActivity activity, LinearLayout container) {
        sectionController = BaseTargetInstance.getInstance().createBaseDocumentSectionController(activity, container);
    }

    /**
     * Called on a worker thread. Reads the visible categories of the current library there, then
     * replaces the sections through the UI handler. The views are posted before this returns, so
     * anything the caller posts afterwards finds them in place.
     */
    public void fillWithContent(Handler uiHandler, OnDocumentClickListener listener) {
        DocumentFactory factory = DocumentFactory.getInstance();
        TPLibrary library = factory != null ? factory.library() : null;
        if (library == null) {
            return;
        }

        ArrayList<TPCategory> categories = library.visibleCategories();

        uiHandler.post(() -> {
            this.listener = listener;
            sectionCategories.clear();
            sectionCategories.addAll(categories);

            sectionController.removeAllSections();
            for (int i = 0; i < sectionCategories.size(); i++) {
                sectionController.addSection(sectionCategories.get(i), i, listener);
            }
        });
    }

    /**
     * Builds one section again, keeping its open state. Unknown ids are ignored.
     *
     * @param id the section id given to OnDocumentClickListener.onItemClick
     */
    public void updateSectionInListView(int id) {
        if (listener == null || id < 0 || id >= sectionCategories.size()) {
            return;
        }
        sectionController.replaceSection(id, sectionCategories.get(id), id, listener);
    }

    /**
     * Brings the section of a local category (saved or downloaded) up to date with its items: it is
     * rebuilt, added at the end when it has become visible, or removed when it has no visible item
     * left. Does nothing before the list is filled or for a null category.
     */
    public void updateSavedSectionInListView(TPCategory category) {
        if (listener == null || category == null) {
            return;
        }

        int index = sectionCategories.indexOf(category);
        boolean visible = category.isVisible() && !category.visibleItems().isEmpty();

        if (index >= 0 && visible) {
            sectionController.replaceSection(index, category, index, listener);
        } else if (index >= 0) {
            sectionCategories.remove(index);
            sectionController.removeSection(index);
            // The sections after it move up one place, so they are built again with their new ids.
            for (int i = index; i < sectionCategories.size(); i++) {
                sectionController.replaceSection(i, sectionCategories.get(i), i, listener);
            }
        } else if (visible) {
            sectionCategories.add(category);
            int id = sectionCategories.size() - 1;
            sectionController.addSection(category, id, listener);
        }
    }
}
