/*
 * Turns one toolbar entry from JSON into a concrete action item and gives each item its shared
 * behaviour. createItemByType reads the entry's "type" string, picks the matching subclass and
 * builds it through its no-argument constructor. It then sets the item's type and library and lets
 * the subclass read its own keys. Subclasses supply a title resource, an icon and a type string,
 * and this class uses them to fill views and to log selections. It also has a store-choice prompt
 * that subclasses show when the library has no default store.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

public abstract class TPActionBarItem {

    /**
     * kType is the JSON key read by createItemByType, and each of the eight other constants is a
     * value it maps to one subclass.
     */
    public static final String kType = "type";
    public static final String PHONE_TYPE = "phone";
    public static final String EMAIL_TYPE = "email";
    public static final String LOCATION_SEARCH_TYPE = "location-finder";
    public static final String SEARCH_TYPE = "search";
    public static final String DEFAULT_LOCATION_TYPE = "default-location";
    public static final String NOTIFICATION_TYPE = "notifications";
    public static final String URL_TYPE = "url";
    public static final String BOOKMARKS_TYPE = "bookmarks";

    /**
     * Set by createItemByType only after construction, so it is still null inside subclass
     * constructors and field initialisers.
     */
    protected TPLibrary library;

    /**
     * type stays null until createItemByType copies in the subclass's itemType.
     */
    String title = "";
    String type;

    /**
     * Returns null when the "type" key is missing (getString throws), when its value matches no
     * case, or when construction fails. For example, {"type":"fax"} leaves classType null and
     * gives null.
     */
    public static TPActionBarItem createItemByType(JSONObject actionBarItem, JSONObject mediaSize, TPLibrary library) {
        TPActionBarItem result = null;
        try {
            Class classType = null;
            String typeKey = actionBarItem.getString(kType);
            switch (typeKey) {
                case PHONE_TYPE:
                    classType = TPPhoneItem.class;
                    break;
                case EMAIL_TYPE:
                    classType = TPEmailItem.class;
                    break;
                case DEFAULT_LOCATION_TYPE:
                    classType = TPDefaultLocationItem.class;
                    break;
                case LOCATION_SEARCH_TYPE:
                    classType = TPLocationsSearchItem.class;
                    break;
                case BOOKMARKS_TYPE:
                    classType = TPBookmarksItem.class;
                    break;
                case NOTIFICATION_TYPE:
                    classType = TPNotificationsItem.class;
                    break;
                case SEARCH_TYPE:
                    classType = TPSearchItem.class;
                    break;
                case URL_TYPE:
                    classType = TPURLItem.class;
                    break;
            }
            if (classType == null) {
                return null;
            }
            // newInstance needs an accessible no-argument constructor in each mapped subclass.
            result = (TPActionBarItem)(classType.newInstance());
        } catch (Exception ex) {
            return null;
        }
        // This second try lets a failure in fillSpecificKeys still return the built item, holding
        // whatever was set before the throw. type and library are assigned first so subclasses can
        // use this.library while reading their keys.
        try {
            result.type = result.itemType();
            result.library = library;
            result.fillSpecificKeys(actionBarItem, mediaSize, library);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Called once by createItemByType, and any exception it throws is ignored there.
     */
    public abstract void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library);
    public abstract String itemType();
    public abstract int getTitleRes();
    public abstract int getIcon();

    public interface ItemWithBadge{
        void badgeValueChanged(Context context);
        FMSBadge getBadge();
        int getBadgeCount();
        void setBadge(FMSBadge badge);
    }

    /**
     * Shows a two-button alert. Cancel has no handler and only closes it, while the confirming
     * button opens the initial store locator for this library. That happens only when the context
     * is a TPMainActivity, and with any other context the button does nothing.
     */
    public void showChooseDefaultStoreDialog(final Context context) {
        FMSAlertController fmsAlertController = new FMSAlertController(context,
                context.getString(R.string.no_preferred_store_title),
                context.getString(R.string.no_preferred_store_message),
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        fmsAlertController.addAction(new FMSAlertAction(android.R.string.cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        fmsAlertController.addAction(new FMSAlertAction(
                context.getString(R.string.no_preferred_store_button_yes),
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                alertAction -> {
                    if (context instanceof TPMainActivity) {
                        TPInitialStoreLocatorFragment fragment = new TPInitialStoreLocatorFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("libraryIdentifier", library.getLibraryIdentifier());
                        fragment.setArguments(bundle);
                        ((TPMainActivity)context).showNextFragment(fragment);
                    }
                }
        ));
        fmsAlertController.show();
    }

    /**
     * The title string is resolved through the application instance rather than the text view's
     * own context.
     */
    public void toTextView(FMSTextView tv) {
        int titleRes = getTitleRes();
        tv.setText(FMSApplication.getInstance().getString(titleRes));
    }

    /**
     * Every icon is tinted with the app's primary colour, so all items share one colour whatever
     * the drawable.
     */
    public void toImageView(ImageView iv) {
        iv.setImageResource(getIcon());
        iv.setColorFilter(FMSApplication.getInstance().getResources().getColor(R.color.tpPrimaryColor));
    }

    /**
     * Records an "action_selected" entry whose "action" value is this item's type string, such as
     * "location-finder". The shown onClick methods call it first.
     */
    public void logTelemetry() {
        FMSAnalyticsManager.addEntry("action_selected","action", itemType());
    }
}
