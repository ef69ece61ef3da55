package com.zalnolin.touchpoint.bll;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The toolbar of a document screen. It asks its handler (the document fragment) which operations
 * the document offers, and replaces the items of the given FMSToolbar with one button per
 * operation. A button calls the handler interface of its operation and hands itself over as the
 * sender; bookmark, favorite and like are kept by the toolbar itself in the document's library.
 * An operation whose handler interface the owner does not implement gets no button.
 */
public class TPDocumentToolbar {

    // ================================================================================================================
    // TYPES
    // ================================================================================================================

    /**
     * The operations a document toolbar can offer, in the order their buttons appear.
     * logout is never shown in a document toolbar; screens only make sure it is not offered.
     */
    public enum DocumentOperation {
        navigate,
        downloadContent,
        componentReturnToHome,
        bookmark,
        favorite,
        like,
        rate,
        completeDocument,
        annotate,
        gotopages,
        share,
        logout
    }

    /**
     * The set of operations a document screen offers. add and remove return the set itself.
     */
    public static class DocumentOperations implements Iterable<DocumentOperation> {
        private final EnumSet<DocumentOperation> operations = EnumSet.noneOf(DocumentOperation.class);

        public DocumentOperations add(DocumentOperation operation) {
            operations.add(operation);
            return this;
        }

        public DocumentOperations remove(DocumentOperation operation) {
            operations.remove(operation);
            return this;
        }

        public boolean contains(DocumentOperation operation) {
            return operations.contains(operation);
        }

        @Override
        public Iterator<DocumentOperation> iterator() {
            return operations.iterator();
        }
    }

    /**
     * The owner of a document toolbar: the document and the operations it offers.
     */
    public interface ToolbarHandler {
        TPDocument getDocument();

        DocumentOperations getDocumentOperations();
    }

    public interface CompleteDocumentHandler extends ToolbarHandler {
        void toggleComplete(Object button);
    }

    public interface ToolbarRateHandler extends ToolbarHandler {
        void rate(Object button);
    }

    public interface ToolbarShareHandler extends ToolbarHandler {
        void presentShareOptions(Object button);
    }

    public interface ToolbarComponentReturnToHomeHandler extends ToolbarHandler {
        void componentReturnToHome(Object button);
    }

    public interface ToolbarAnnotationHandler extends ToolbarHandler {
        void toggleAnnotationEditing(Object button);
    }

    public interface ToolbarGoToPageHandler extends ToolbarHandler {
        void toggleGoToPageVisibility(Object button);
    }

    /**
     * Back, forward and reload of a web content.
     */
    public interface ToolbarNavigationHandler extends ToolbarHandler {
        void navigateNext(Object button);

        void navigatePrev(Object button);

        void navigateRefresh(Object button);

        /**
         * @return where the toolbar hands the created navigation buttons, so their owner can
         * enable them as the history allows.
         */
        HasNavigationButtons getNavigationObject();
    }

    /**
     * Keeps the navigation buttons the toolbar created.
     */
    public interface HasNavigationButtons {
        FMSBarButtonItem getPrevButton();

        void setPrevButton(FMSBarButtonItem button);

        FMSBarButtonItem getNextButton();

        void setNextButton(FMSBarButtonItem button);

        FMSBarButtonItem getReloadButton();

        void setReloadButton(FMSBarButtonItem button);

        boolean shouldNavigationActionsIncludeRefresh();
    }

    /**
     * Download or removal of the document's content on the device.
     */
    public interface ToolbarLocalContentHandler extends ToolbarHandler {
        /**
         * Called once the button is created, to show the content's state.
         */
        void initContentLocation(Object button);

        void toggleContentLocation(Object button);
    }

    private interface ButtonAction {
        void run(FMSBarButtonItem button);
    }

    /**
     * The on/off state a two-state button shows (bookmarked, saved, liked, completed).
     */
    private interface State {
        boolean isOn();
    }

    // ================================================================================================================
    // INSTANCE
    // ================================================================================================================

    private final FragmentActivity activity;
    private final ToolbarHandler handler;
    private final List<FMSBarButtonItem> buttons = new ArrayList<>();

    /**
     * Fills toolbar with the buttons of handler's operations, replacing the items it had.
     */
    public TPDocumentToolbar(FragmentActivity activity, FMSToolbar toolbar, ToolbarHandler handler) {
        this.activity = activity;
        this.handler = handler;

        for (DocumentOperation operation : handler.getDocumentOperations()) {
            addButtons(operation);
        }

        // Flexible spaces around and between the buttons spread them over the bar.
        List<FMSBarButtonItem> items = new ArrayList<>();
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        for (FMSBarButtonItem button : buttons) {
            items.add(button);
            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        }
        toolbar.setItems(items);
    }

    private void addButtons(DocumentOperation operation) {
        final TPDocument document = handler.getDocument();
        switch (operation) {
            case navigate:
                if (handler instanceof ToolbarNavigationHandler) {
                    final ToolbarNavigationHandler navigationHandler = (ToolbarNavigationHandler) handler;
                    HasNavigationButtons navigationObject = navigationHandler.getNavigationObject();
                    // Back and forward keep the state of the buttons they replace (a toolbar is
                    // rebuilt on every resume); the first ones start disabled, with no history yet.
                    FMSBarButtonItem oldPrev = navigationObject.getPrevButton();
                    FMSBarButtonItem oldNext = navigationObject.getNextButton();
                    FMSBarButtonItem prev = addButton(R.drawable.tp_toolbar_prev, navigationHandler::navigatePrev);
                    prev.setEnabled(oldPrev != null && oldPrev.isEnabled());
                    FMSBarButtonItem next = addButton(R.drawable.tp_toolbar_next, navigationHandler::navigateNext);
                    next.setEnabled(oldNext != null && oldNext.isEnabled());
                    FMSBarButtonItem reload = null;
                    if (navigationObject.shouldNavigationActionsIncludeRefresh()) {
                        reload = addButton(R.drawable.tp_toolbar_reload, navigationHandler::navigateRefresh);
                    }
                    navigationObject.setPrevButton(prev);
                    navigationObject.setNextButton(next);
                    navigationObject.setReloadButton(reload);
                }
                break;

            case downloadContent:
                if (handler instanceof ToolbarLocalContentHandler) {
                    ToolbarLocalContentHandler contentHandler = (ToolbarLocalContentHandler) handler;
                    FMSBarButtonItem button = addButton(R.drawable.tool_download_content, contentHandler::toggleContentLocation);
                    contentHandler.initContentLocation(button);
                }
                break;

            case componentReturnToHome:
                if (handler instanceof ToolbarComponentReturnToHomeHandler) {
                    addButton(R.drawable.tp_toolbar_home, ((ToolbarComponentReturnToHomeHandler) handler)::componentReturnToHome);
                }
                break;

            case bookmark:
                if (document != null) {
                    addStateButton(R.drawable.tp_toolbar_bookmark, R.drawable.tp_toolbar_bookmark_selected,
                            () -> TPBookmark.bookmarkForDocumentInLibrary(document, document.library()) != null,
                            sender -> document.library().addOrRemoveBookmarkForDocument(document));
                }
                break;

            case favorite:
                if (document != null) {
                    addStateButton(R.drawable.tp_toolbar_favorite, R.drawable.tp_toolbar_favorite_selected,
                            () -> {
                                TPCategory savedCategory = TPCategory.savedCategory();
                                return savedCategory != null && document.categories().contains(savedCategory);
                            },
                            sender -> {
                                TPCategory savedCategory = TPCategory.savedCategory();
                                if (savedCategory != null) {
                                    if (document.categories().contains(savedCategory))
                                        document.removeCategory(savedCategory);
                                    else
                                        document.addCategory(savedCategory);
                                }
                            });
                }
                break;

            case like:
                if (document != null) {
                    addStateButton(R.drawable.tp_toolbar_like, R.drawable.tp_toolbar_like_selected,
                            () -> document.library().getUserLikeForDocumentId(document.identifier()),
                            sender -> toggleLike(document));
                }
                break;

            case rate:
                if (handler instanceof ToolbarRateHandler && document != null) {
                    addButton(R.drawable.tp_toolbar_rate, ((ToolbarRateHandler) handler)::rate);
                }
                break;

            case completeDocument:
                if (handler instanceof CompleteDocumentHandler && document != null) {
                    addStateButton(R.drawable.tp_toolbar_complete, R.drawable.tp_toolbar_complete_selected,
                            document::isCompleted, ((CompleteDocumentHandler) handler)::toggleComplete);
                }
                break;

            case annotate:
                if (handler instanceof ToolbarAnnotationHandler) {
                    addButton(R.drawable.tp_toolbar_annotate, ((ToolbarAnnotationHandler) handler)::toggleAnnotationEditing);
                }
                break;

            case gotopages:
                if (handler instanceof ToolbarGoToPageHandler) {
                    addButton(R.drawable.tp_toolbar_gotopages, ((ToolbarGoToPageHandler) handler)::toggleGoToPageVisibility);
                }
                break;

            case share:
                if (handler instanceof ToolbarShareHandler) {
                    addButton(R.drawable.tp_toolbar_share, ((ToolbarShareHandler) handler)::presentShareOptions);
                }
                break;

            case logout:
                break;
        }
    }

    /**
     * Adds a button with the given icon whose tap runs action with the button itself.
     */
    private FMSBarButtonItem addButton(int drawableRes, final ButtonAction action) {
        final FMSBarButtonItem[] button = new FMSBarButtonItem[1];
        button[0] = new FMSBarButtonItem(activity, drawable(drawableRes), new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                action.run(button[0]);
            }
        });
        buttons.add(button[0]);
        return button[0];
    }

    private Drawable drawable(int drawableRes) {
        return ContextCompat.getDrawable(activity, drawableRes);
    }

    /**
     * Adds a button that shows selectedRes while the state is on and drawableRes otherwise; a tap
     * runs action and then shows the state again.
     */
    private void addStateButton(int drawableRes, int selectedRes, State state, ButtonAction action) {
        ButtonAction showState = button -> button.setDrawable(drawable(state.isOn() ? selectedRes : drawableRes));
        showState.run(addButton(drawableRes, button -> {
            action.run(button);
            showState.run(button);
        }));
    }

    /**
     * Flips the user's like of the document in its library, and its like count with it.
     */
    private static void toggleLike(TPDocument document) {
        TPLibrary library = document.library();
        String identifier = document.identifier();
        Map<String, Integer> likeCounts = library.likeCounts();
        int count = library.getLikesCountForDocumentId(identifier);
        if (library.getUserLikeForDocumentId(identifier)) {
            library.userLikes().remove(identifier);
            likeCounts.put(identifier, Math.max(0, count - 1));
        } else {
            library.userLikes().add(identifier);
            likeCounts.put(identifier, count + 1);
        }
    }
}
