package com.zalnolin.touchpoint.bll.documentlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.OnDocumentClickListener;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;

/**
 * Builds the category sections of the standard library in its container: a header with the
 * category title and a disclosure button that opens and closes the section, and the contents
 * (R.id.category_contents_root) with one row per visible document and a nested section per visible
 * subcategory. A section shows open or closed as TPCategory.isOpen() says, and a tap on its header
 * stores the new state with TPCategory.setOpen().
 */
public class BaseDocumentSectionController {

    protected final Context mContext;
    protected final LinearLayout mContainer;
    protected final LayoutInflater mInflater;

    public BaseDocumentSectionController(Context context, LinearLayout container) {
        mContext = context;
        mContainer = container;
        mInflater = LayoutInflater.from(context);
    }

    // ================================================================================================================
    // SECTIONS IN THE CONTAINER
    // ================================================================================================================

    /**
     * Appends the section of a category to the container.
     *
     * @param sectionId the id handed to the click listener for the items of this section
     */
    public void addSection(TPCategory category, int sectionId, OnDocumentClickListener listener) {
        mContainer.addView(createSectionView(category, sectionId, listener));
    }

    /**
     * Builds the section at index again, for example after the read state of its documents changed.
     */
    public void replaceSection(int index, TPCategory category, int sectionId, OnDocumentClickListener listener) {
        mContainer.removeViewAt(index);
        mContainer.addView(createSectionView(category, sectionId, listener), index);
    }

    public void removeSection(int index) {
        mContainer.removeViewAt(index);
    }

    public void removeAllSections() {
        mContainer.removeAllViews();
    }

    // ================================================================================================================
    // SECTION VIEWS
    // ================================================================================================================

    /**
     * A section view for the category, open or closed as the category says. The view's tag is the
     * category.
     */
    public View createSectionView(TPCategory category, int sectionId, OnDocumentClickListener listener) {
        View sectionView = mInflater.inflate(R.layout.base_document_section, mContainer, false);
        sectionView.setTag(category);

        TextView title = sectionView.findViewById(R.id.document_section_title);
        title.setText(category.title());

        LinearLayout contents = sectionView.findViewById(R.id.category_contents_root);
        fillSectionContents(contents, category, sectionId, listener);
        updateSectionHeader(sectionView, category);

        showSectionOpen(sectionView, category.isOpen());

        // The state is read from the view, so a section that was opened or closed directly (as the
        // tutorial does) toggles from what the user sees.
        sectionView.findViewById(R.id.document_section_header).setOnClickListener(v ->
                setSectionOpen(sectionView, category, contents.getVisibility() != View.VISIBLE));

        return sectionView;
    }

    /**
     * Opens or closes a section and stores the state in its category. Opening a section closes its
     * subcategory sections, as TPStandardLibraryFragment.openCategory does.
     */
    public void setSectionOpen(View sectionView, TPCategory category, boolean open) {
        category.setOpen(open);

        if (open) {
            LinearLayout contents = sectionView.findViewById(R.id.category_contents_root);
            for (int i = 0; i < contents.getChildCount(); i++) {
                View child = contents.getChildAt(i);
                if (child.getTag() instanceof TPCategory) {
                    ((TPCategory) child.getTag()).setOpen(false);
                    showSectionOpen(child, false);
                }
            }
        }

        showSectionOpen(sectionView, open);
    }

    /**
     * Shows the contents and the open disclosure image, or hides the contents and shows the closed
     * image.
     */
    protected void showSectionOpen(View sectionView, boolean open) {
        sectionView.findViewById(R.id.category_contents_root).setVisibility(open ? View.VISIBLE : View.GONE);
        ((ImageView) sectionView.findViewById(R.id.sectionBtnDisclose)).setImageResource(
                open ? R.drawable.button_disclosure_open : R.drawable.button_disclosure_closed);
    }

    /**
     * Sets what the header shows besides the title. The base header shows the title only.
     */
    protected void updateSectionHeader(View sectionView, TPCategory category) {
    }

    /**
     * Adds a view for each visible item of the category, in the category's order.
     */
    protected void fillSectionContents(LinearLayout contents, TPCategory category, int sectionId,
                                       OnDocumentClickListener listener) {
        for (TPIndexNode node : category.visibleItems()) {
            View itemView = createItemView(node, category, sectionId, listener);
            if (itemView != null) {
                contents.addView(itemView);
            }
        }
    }

    /**
     * A row for a document, a nested section for a subcategory.
     */
    protected View createItemView(TPIndexNode node, TPCategory category, int sectionId,
                                  OnDocumentClickListener listener) {
        if (node instanceof TPDocument) {
            TPDocument document = (TPDocument) node;
            View row = createRow(document.title(), document.detailedDescription(), document.thumbnail(),
                    document.isUnread());
            row.setOnClickListener(v -> listener.onItemClick(sectionId, document, category.identifier()));
            return row;
        } else if (node instanceof TPCategory) {
            return createSectionView((TPCategory) node, sectionId, listener);
        }
        return null;
    }

    /**
     * An item row: thumbnail, title, description and the unread mark.
     */
    protected View createRow(String title, String description, TPAsset thumbnail, boolean unread) {
        View row = mInflater.inflate(R.layout.base_document_section_row, mContainer, false);
        ((TextView) row.findViewById(R.id.document_section_row_title)).setText(title);

        TextView descriptionView = row.findViewById(R.id.document_section_row_description);
        if (description == null || description.isEmpty()) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
        }

        row.findViewById(R.id.document_section_row_unread).setVisibility(unread ? View.VISIBLE : View.GONE);
        setThumbnail(row.findViewById(R.id.document_section_row_thumbnail), thumbnail);
        return row;
    }

    /**
     * Shows the asset's local file; a missing file is downloaded first.
     */
    protected void setThumbnail(ImageView imageView, TPAsset asset) {
        if (asset == null) {
            return;
        }

        if (TPAsset.isDownloaded(asset)) {
            imageView.setImageURI(asset.localURL());
        } else {
            asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                    () -> imageView.post(() -> {
                        if (TPAsset.isDownloaded(asset)) {
                            imageView.setImageURI(asset.localURL());
                        }
                    }),
                    null);
        }
    }
}
