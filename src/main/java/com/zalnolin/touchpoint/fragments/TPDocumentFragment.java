/*
 * Shows one document that is picked by the category and document identifiers in its arguments,
 * marks it read, and for documents that ask for it swaps the back button for a Done button that
 * opens an action sheet of complete, continue and close choices. On each resume it builds a
 * TPDocumentToolbar on the layout's toolbar, hides that toolbar, and copies its items to the
 * navigation controller's toolbar, unless the document hides the toolbar. getDocumentOperations
 * decides which toolbar buttons appear, and the handler methods carry out rating, return-home,
 * completion toggling and title updates. handleDocumentCompletion turns a completion action string
 * into opening the next document or closing.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.TPBottomButtonsActionController;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TPDocumentFragment extends TPFragment
                                implements TPDocumentToolbar.CompleteDocumentHandler,
                                        TPDocumentToolbar.ToolbarRateHandler,
                                        TPDocumentToolbar.ToolbarShareHandler,
                                        TPDocumentToolbar.ToolbarComponentReturnToHomeHandler {

    /**
     * Only these two strings are acted on by handleDocumentCompletion; any other action string
     * does nothing there.
     */
    final static public String kCompletionActionContinue = "continue";
    final static public String kCompletionActionClose = "close";

    protected View rootView;
    String documentId;
    String categoryId;
    TPDocument document;
    TPCategory category;
    /**
     * The upper line of the two-line title: the category's title when one was found, otherwise the
     * library name string.
     */
    String twoLineTopName;


    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, document and category both stay null; the document-dependent setup
        // below is then skipped.
        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getString("categoryId");
            category = TPCategory.categoryWithIdentifier(categoryId);

            documentId = args.getString("documentId");
            document = TPDocument.documentWithIdentifier(documentId);
        }

        if (category != null) {
            twoLineTopName = category.title();
        }
        else {
            twoLineTopName = getString(R.string.tp_twoline_library_name);
        }

        // The read date is stamped in onCreate, so it is set again each time the fragment is
        // created.
        if (document != null) {
            document.setDateRead(new Date());
            // The back button is hidden whenever showDone is true, but the Done item is only added
            // when an activity is present.
            if (document.showDone()) {
                TPMainActivity activity = (TPMainActivity)getActivity();
                FMSNavigationItem navigationItem = getNavigationItem();
                navigationItem.setHidesBackButton(true);
                ArrayList<FMSBarButtonItem> rightItems = navigationItem.getRightItems();
                if( activity != null ) {
                    rightItems.add( new FMSBarButtonItem(activity, activity.getString(R.string.fms_done), new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View v) {
                            // The next document is looked up on each tap; it is null when there is
                            // no next identifier or no matching document.
                            TPDocument nextDocument = TPDocument.documentWithIdentifier(document.getNextDoc());
                            FMSAlertController alertController = new FMSAlertController(activity, null, "", null, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
                            // A completable, unfinished document with the "scene" mechanism gets
                            // Complete and Continue (only if a next document exists) plus Complete
                            // and Close; one without "scene" gets neither, nor the plain Continue,
                            // leaving just Close and Cancel.
                            if( document.isCompletable() && !document.isCompleted()) {
                                if( document.getCompletionMechanisms().contains("scene")) {
                                    if( nextDocument != null ) {
                                        alertController.addAction(new FMSAlertAction(R.string.tp_complete_and_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                                            document.setCompleted(true);
                                            FMSNavigationController navigationController = getNavigationController();
                                            if( navigationController != null ) {
                                                // Continue paths call handleBackButton with false
                                                // before opening the next document, while close
                                                // paths pass true.
                                                navigationController.handleBackButton(false);
                                            }
                                            activity.openDocument(nextDocument, "");
                                        }));
                                    }
                                    alertController.addAction(new FMSAlertAction(R.string.tp_complete_and_close, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                                        document.setCompleted(true);
                                        FMSNavigationController navigationController = getNavigationController();
                                        if( navigationController != null ) {
                                            navigationController.handleBackButton(true);
                                        }
                                    }));
                                }
                            }
                            else if( nextDocument != null ) {
                                alertController.addAction(new FMSAlertAction(R.string.tp_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                                    FMSNavigationController navigationController = getNavigationController();
                                    if (navigationController != null) {
                                        navigationController.handleBackButton(false);
                                    }
                                    activity.openDocument(nextDocument, "");
                                }));
                            }
                            // Close and Cancel are always present; Cancel has no handler, so
                            // choosing it just dismisses the sheet.
                            alertController.addAction( new FMSAlertAction(R.string.fms_close, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                                FMSNavigationController navigationController = getNavigationController();
                                if( navigationController != null ) {
                                    navigationController.handleBackButton(true);
                                }
                            }));
                            alertController.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                            alertController.show();
                        }
                    }) );
                }
                navigationItem.setRightItems(rightItems);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is rebuilt on every resume, so changes to the operations take effect when
        // the fragment comes back.
        setupToolbar();


    }

    /**
     * The layout's toolbar is always hidden; when a toolbar is wanted, its items are built there
     * and then handed to the navigation controller's toolbar, which is unhidden.
     */
    protected void setupToolbar() {
        // Setup toolbar and add any items
        FMSToolbar toolbar = getOldToolBar();
        FMSNavigationController navigationController = getNavigationController();
        if( toolbar != null ) {
            toolbar.setVisibility(View.GONE);
        }
        if( document != null && document.hideToolbar() ) {
            if (navigationController != null) {
                navigationController.setToolbarHidden(true);
            }
        }
        else {
            if( toolbar != null ) {
                FragmentActivity activity = getActivity();
                if( activity != null ) {
                    // Built with the layout toolbar and this fragment as its handler; the items
                    // are read back from that toolbar just below.
                    new TPDocumentToolbar(activity, toolbar, this);
                }
                if( navigationController != null ) {
                    FMSToolbar navToolbar = navigationController.getToolbar();
                    if( navToolbar != null ) {
                        navToolbar.setItems(toolbar.getItems());
                        navigationController.setToolbarHidden(false);
                    }
                }
            }
        }
    }

    protected FMSToolbar getOldToolBar() {
        // rootView is not set anywhere in this class, so it has to be assigned before setupToolbar
        // calls this.
        return (FMSToolbar)rootView.findViewById(R.id.TableLayout01_PDFVIewSection);
    }

    @Override
    public TPDocument getDocument() {
        return document;
    }

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Buttons are added in a fixed order: rate, like, bookmark or favourite, complete,
        // return-home, then share.
        TPDocumentToolbar.DocumentOperations operations = new TPDocumentToolbar.DocumentOperations();

        // Setup rating configuration
        if (BaseTargetInstance.getInstance().isNeedToShowRatingButton()) {
            operations.add(TPDocumentToolbar.DocumentOperation.rate);
        }

        // Setup other toolbar ops
        if (getResources().getBoolean(R.bool.tp_supports_like_button)) {
            operations.add(TPDocumentToolbar.DocumentOperation.like);
        }

        TouchpointControl tpControl = DocumentFactory.getInstance().getTouchpointControl();

        // Bookmarks adds a bookmark button and SavedCategory adds a favourite button; any other
        // save method adds neither.
        switch (tpControl.getDocumentSaveMethod()) {
            case Bookmarks:
                operations.add(TPDocumentToolbar.DocumentOperation.bookmark);
                break;

            case SavedCategory:
                operations.add(TPDocumentToolbar.DocumentOperation.favorite);
                break;
        }

        // Verify if the 'Mark Complete' button should be shown.
        if (this.document != null &&
            this.document.isCompletable() &&
            this.document.getCompletionMechanisms().contains("scene") &&
            this.document.library().documentToolbarShowsCompletionCheckbox())
        {
            // Added only when the document is completable, uses the "scene" mechanism and its
            // library shows the completion checkbox.
            operations.add(TPDocumentToolbar.DocumentOperation.completeDocument);
        }

        // Setup library button configuration
        if (BaseTargetInstance.getInstance().isNeedToShowLibraryButton()) {
            operations.add(TPDocumentToolbar.DocumentOperation.componentReturnToHome);
        }

        // Should share be displayed?
        if (this.document != null) {
            boolean allowsSharing = this.document.library().isAllowsSharing();
            if (allowsSharing) {
                // Check the document's metadata
                JSONObject json = this.document.metadata();
                if (json != null) {
                    // A missing key yields "", which splits to one empty entry and leaves sharing
                    // on; "email,none" splits into "email" and "none" and turns it off; matches
                    // are exact, so " none" with a space does not count.
                    String sharingMetadata = json.optString("sharing", "");
                    String[] sharingOpts = sharingMetadata.split(",");
                    for (String sharingOpt : sharingOpts) {
                        if (sharingOpt.equals("none")) {
                            allowsSharing = false;
                            break;
                        }
                    }
                }
            }
            if (allowsSharing) {
                operations.add(TPDocumentToolbar.DocumentOperation.share);
            }
        }

        return operations;
    }

    @Override
    public void rate(Object handler) {
        // The handler is cast to FMSBarButtonItem, so callers have to pass the tapped bar item.
        TPBottomButtonsActionController.showRateDlg( this.getActivity(), (FMSBarButtonItem) handler, this.getDocument());
    }

    @Override
    public void presentShareOptions(Object handler) {
        // Do nothing
    }

    @Override
    public void componentReturnToHome(Object handler) {
        // The instanceof check also rejects a null activity.
        if (getActivity() instanceof TPMainActivity) {
            ((TPMainActivity)getActivity()).showMainFragment(false);
        }

    }

    public void addDocumentCategory(TPCategory category) {
        document.addCategory(category);
    }

    public void removeDocumentCategory(TPCategory category) {
        document.removeCategory(category);
    }

    @Override
    public void toggleComplete(Object handler) {
        // Flips the completed flag each call: completed becomes uncompleted and the other way
        // round.
        document.setCompleted(!document.isCompleted());
    }

    @Override
    public void setTitle(String title) {
        if( getNavigationController() != null ) {
            if (getNavigationController().getNavigationBar() != null) {
                FMSNavigationItem navigationItem = getNavigationItem();

                // We'll want to set either a text based title or use a view-based one
                Resources res = getResources();
                // The resource flag picks a two-line view, with twoLineTopName above the given
                // title, or a plain text title; with no activity the title view is set to null.
                if (res.getBoolean(R.bool.tp_use_twoline_title_view)) {
                    // Construct a reference to the fragment activity, MainActivity.
                    final TPMainActivity activity = (TPMainActivity) getFragmentActivity();
                    navigationItem.setTitleView(activity != null ?
                            activity.createTwoLineTitleView(twoLineTopName, title) : null);
                } else {
                    navigationItem.setTitle(title);
                }
            }
        }
    }

    /**
     * A continue request on a document with no next document is changed to close, so continuing
     * from the last one closes it. The navigation work is posted to the UI thread, so this can be
     * called from other threads. A REPLACE next action backs out of the current document before
     * the next one opens; otherwise the next document opens without backing out. Nothing happens
     * when the activity or the navigation controller is null.
     */
    public void handleDocumentCompletion(final String completionAction) {
        TPMainActivity activity = (TPMainActivity)getActivity();
        if( activity != null ) {
            final TPDocument nextDocument = TPDocument.documentWithIdentifier(document.getNextDoc());
            String action = completionAction;
            if( nextDocument == null && completionAction.contentEquals(kCompletionActionContinue)) {
                action = kCompletionActionClose;
            }
            final String finalAction = action;
            activity.runOnUiThread(() -> {
                FMSNavigationController controller = getNavigationController();
                if (controller != null) {
                    if (finalAction.contentEquals(kCompletionActionContinue)) {
                        if (document.getNextAction() == TPDocument.TPNextAction.REPLACE) {
                            controller.handleBackButton(false);
                        }
                        activity.openDocument(nextDocument, "");
                    } else if (finalAction.contentEquals(kCompletionActionClose)) {
                        controller.handleBackButton(true);
                    }
                }
            });
        }
    }

    /**
     * Empty here; it is protected, so subclasses can provide their own version.
     */
    protected void finish() {
    }

    /**
     * Returns false in this class; subclasses can override it.
     */
    protected boolean onBackPressed() {
        return false;
    }
}
