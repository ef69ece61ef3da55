package com.zalnolin.touchpoint.bll.documentlist;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.OnDocumentClickListener;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;

/**
 * The default category sections (BaseTargetInstance.createBaseDocumentSectionController). Besides
 * the base sections it shows the number of unread items in each header, and follows the category's
 * presentation: a gallery category is one row that opens the category's images
 * (OnDocumentClickListener.onItemClick with a null document and the category's identifier).
 */
public class AdvancedDocumentSectionController extends BaseDocumentSectionController {

    public AdvancedDocumentSectionController(Context context, LinearLayout container) {
        super(context, container);
    }

    @Override
    protected void updateSectionHeader(View sectionView, TPCategory category) {
        int unreadCount = category.unreadItems().size();
        TextView badge = sectionView.findViewById(R.id.document_section_badge);
        if (unreadCount > 0) {
            badge.setText(String.valueOf(unreadCount));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void fillSectionContents(LinearLayout contents, TPCategory category, int sectionId,
                                       OnDocumentClickListener listener) {
        if (isGallery(category)) {
            contents.addView(createGalleryRow(category, sectionId, listener));
        } else {
            super.fillSectionContents(contents, category, sectionId, listener);
        }
    }

    @Override
    protected View createItemView(TPIndexNode node, TPCategory category, int sectionId,
                                  OnDocumentClickListener listener) {
        if (node instanceof TPCategory && isGallery((TPCategory) node)) {
            return createGalleryRow((TPCategory) node, sectionId, listener);
        }
        return super.createItemView(node, category, sectionId, listener);
    }

    private static boolean isGallery(TPCategory category) {
        return category.presentation() == TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery;
    }

    /**
     * A row with the gallery category's thumbnail, title and description.
     */
    private View createGalleryRow(TPCategory gallery, int sectionId, OnDocumentClickListener listener) {
        View row = createRow(gallery.title(), gallery.detailedDescription(), gallery.thumbnail(), gallery.isUnread());
        row.setOnClickListener(v -> listener.onItemClick(sectionId, null, gallery.identifier()));
        return row;
    }
}
