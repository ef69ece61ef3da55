package com.zalnolin.touchpoint.bll;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.LinkedHashMap;

/**
 * Actions of the document toolbar's buttons that need more than the document screen itself.
 */
public class TPBottomButtonsActionController {

    /**
     * Asks the user to rate the document from one to five stars. The rating is recorded as the
     * analytics event "document was rated" with the document's identifier and the rating.
     *
     * @param button the toolbar button that asked for the rating
     */
    public static void showRateDlg(Activity activity, FMSBarButtonItem button, final TPDocument document) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.tp_bottom_buttons_rate_dialog, null, false);
        final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.tp_rate_rating_bar);

        FMSAlertController alertController = new FMSAlertController(activity,
                activity.getString(R.string.tp_rate_document_title), document.title(), layout,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        alertController.addAction(new FMSAlertAction(R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

        final FMSAlertAction rateAction = new FMSAlertAction(R.string.tp_rate_document_rate,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> {
                    LinkedHashMap<String, String> data = new LinkedHashMap<>();
                    data.put("identifier", document.identifier());
                    data.put("rating", String.valueOf(Math.round(ratingBar.getRating())));
                    FMSAnalyticsManager.addEntry("document was rated", data);
                });
        // Nothing is rated until at least one star is chosen.
        rateAction.setEnabled(false);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> rateAction.setEnabled(rating > 0));
        alertController.addAction(rateAction);

        alertController.show();
    }
}
