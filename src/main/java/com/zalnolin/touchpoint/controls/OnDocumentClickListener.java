package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.model.documents.TPDocument;

/**
 * Receives taps on the documents of the library's sections.
 */
public interface OnDocumentClickListener {

    /**
     * A document, or a gallery category, was tapped.
     *
     * @param id                the id of the section that holds the item; passed back to
     *                          {@link TPDocumentsListController#updateSectionInListView(int)}
     * @param document          the tapped document, or null for a gallery category
     * @param sectionIdentifier the identifier of the category the item was tapped in
     * @return true when the tap was handled
     */
    boolean onItemClick(int id, TPDocument document, String sectionIdentifier);
}
