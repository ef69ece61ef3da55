/*
 * Builds the rows of a store detail list for one store search result, as an Android BaseAdapter.
 * getView inflates a fresh view for each row position: a details row with name, distance, address,
 * today's hours and action buttons, then collapsible hours, contact and services rows, the last
 * shown only when the store lists services. Collapsed rows are opened and closed through
 * onItemClick, which the owning list must call with the row's view. The adapter reads the user's
 * location and the locations mode from the details fragment and the saved default store id from
 * the library, and saving a store as the default goes through
 * TPDefaultLocationItem.saveDefaultLocation, whose success callback may finish the activity.
 */
package com.zalnolin.touchpoint.controls.actionbar.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.fragments.locations.TPDetailsStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPDefaultLocationItem;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreContact;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreDepartment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreHours;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TPStoreLocatorDetailsAdapter extends BaseAdapter {

    /**
     * Row positions used by both getView and onItemClick. Services is the last position, so
     * dropping one from getCount removes only that row; rowCount is the number of rows when
     * services exist.
     */
    final private static int rowDetails = 0;
    final private static int rowHours = 1;
    final private static int rowContact = 2;
    final private static int rowServices = 3;
    final private static int rowCount = 4;

    final TPDetailsStoreLocatorFragment detailsStoreLocatorFragment;
    /**
     * Captured once at construction and used for inflating, strings, intents and alerts in every
     * row.
     */
    final Activity activity;
    final private TPLibrary library;
    /**
     * The only mutable field; setSearchResult replaces it and redraws all rows.
     */
    private TPStoreSearchResult searchResult;

    public TPStoreLocatorDetailsAdapter(
            TPLibrary library,
            TPDetailsStoreLocatorFragment detailsStoreLocatorFragment,
            TPStoreSearchResult searchResult) {
        this.library = library;
        this.detailsStoreLocatorFragment = detailsStoreLocatorFragment;
        // getActivity returns null while the fragment is not attached, and the value is kept
        // rather than re-read, so the adapter must be built after the fragment is attached.
        this.activity = detailsStoreLocatorFragment.getActivity();
        this.searchResult = searchResult;
    }

    /**
     * True only when the result, its store information and a non-empty service list all exist;
     * each step is null-checked, so a partial result counts as having no services.
     */
    private boolean isServicesExist() {
        return searchResult != null
                && searchResult.storeInformation() != null
                && searchResult.storeInformation().services() != null
                && searchResult.storeInformation().services().size() > 0;
    }

    @Override
    public int getCount() {
        // Example: a store with 2 services gives 4 rows (details, hours, contact, services); an
        // empty or null service list gives 3.
        return isServicesExist() ? rowCount : rowCount - 1;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects; getView reads everything from searchResult by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row, and any expanded state set by
        // onItemClick is lost whenever the list rebuilds that row.
        final LayoutInflater inflater = LayoutInflater.from(activity);
        if (position == rowDetails) {
            // Details
            View rowView = inflater.inflate(R.layout.locations_store_details_item_layout,
                    parent, false);

            // Name
            FMSTextView name = rowView.findViewById(R.id.store_name);
            name.setText(searchResult.name());

            // Distance
            double distance = -1.0f;
            FMSTextView distanceTextView = rowView.findViewById(R.id.distance);
            LatLng latLng;
            try {
                latLng = detailsStoreLocatorFragment.getLocation();
                distance = FMSMapUtils.distance(latLng, searchResult.location().latLng);
            } catch (Exception e) {
            }
            // Distances are treated as metres: 2345 shows "2.3 km", 850 shows "850 m", and exactly
            // 1000 stays "1000 m" because the test is strictly greater. String.format here uses
            // the default locale, so the decimal separator follows the device.
            if (distance == -1.0f) {
                distanceTextView.setText("");
            } else if (distance > 1000.0f) {
                distanceTextView.setText(String.format("%.1f km", distance / 1000.0f));
            } else {
                distanceTextView.setText(String.format("%.0f m", distance));
            }

            // Address
            FMSTextView addressView = rowView.findViewById(R.id.address);
            String address = searchResult.address();
            // Only the first two comma parts are kept, on two lines: "12 Main St, Springfield, ON"
            // becomes "12 Main St" over "Springfield". An address without a comma is shown whole.
            String[] addressLines = address.split(",");
            if (addressLines.length > 1) {
                address = String.format("%s\n%s",
                        addressLines[0].trim(), addressLines[1].trim());
            }
            addressView.setText(address);

            // Hours
            final TPStoreInformation storeInfo = searchResult.storeInformation();
            if (storeInfo != null && storeInfo.getDepartments() != null) {
                final LinearLayout storeHoursContainer = rowView.findViewById(
                        R.id.store_hours_container);
                // DAY_OF_WEEK runs Sunday=1 to Saturday=7; adding 5 and taking mod 7 makes Monday
                // 0 and Sunday 6 (Monday 2+5=7, giving 0; Sunday 1+5=6), so each hour list is read
                // as Monday-first.
                int dayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // One summary label is added per hours entry of every department, skipping entries
                // whose list is null or empty, which also keeps showHoursForToday from seeing a
                // null list.
                for (TPStoreDepartment department : storeInfo.getDepartments()) {
                    if (department.getHours() != null) {
                        for (TPStoreHours hours : department.getHours()) {
                            if (hours.hours() != null &&
                                    hours.hours().size() > 0) {
                                // Inflated against the container for layout parameters but not
                                // attached, since addView below attaches it.
                                LinearLayout lableItemView = (LinearLayout) inflater.inflate(
                                        R.layout.locations_search_result_horizontal_label_item_layout, storeHoursContainer, false);
                                showHoursForToday(lableItemView, hours, dayIndex);
                                storeHoursContainer.addView(lableItemView);
                            }
                        }
                    }
                }
            }

            // Directions button
            View.OnClickListener directionOnClickListener = (View v) -> {
                LatLng loc = searchResult.location().latLng;
                String uri = String.format(Locale.US, "google.navigation:q=%f,%f",
                        loc.latitude, loc.longitude);
                Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                navigation.setPackage("com.google.android.apps.maps");
                boolean showError;
                // resolveActivityInfo returns null when that package cannot handle the intent, and
                // the alert below replaces the launch in that case.
                if (navigation.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                    // Google Maps can handle the navigation intent
                    activity.startActivity(navigation);
                    showError = false;
                } else {
                    showError = true;
                }
                if (showError) {
                    // The alert has a single cancel-style OK action with no handler, so it only
                    // closes.
                    FMSAlertController noMapsAlert = new FMSAlertController(
                            activity,
                            activity.getString(R.string.location_no_maps_title),
                            activity.getString(R.string.location_no_maps_message),
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    noMapsAlert.addAction(
                            new FMSAlertAction(android.R.string.ok,
                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                    null));
                    noMapsAlert.show();
                }
            };
            LinearLayout directionsButton = rowView.findViewById(R.id.directions);
            directionsButton.setOnClickListener(directionOnClickListener);

            // Set as My Pharmacy Button
            LinearLayout setAsMyPharmacyButton;
            FMSTextView myPharmacy = rowView.findViewById(R.id.my_pharmacy);
            setAsMyPharmacyButton = rowView.findViewById(R.id.set_as_my_pharmacy);
            // The default-store check decides which of the two views is visible; when this store
            // is already the default, no click listener is set on the hidden button.
            if (searchResult.storeId().equals(library.defaultLocationId())) {
                // If this result is the user's default pharmacy
                myPharmacy.setVisibility(View.VISIBLE);
                setAsMyPharmacyButton.setVisibility(View.GONE);
            } else {
                myPharmacy.setVisibility(View.GONE);
                setAsMyPharmacyButton.setVisibility(View.VISIBLE);
                setAsMyPharmacyButton.setOnClickListener((View v) -> {
                    // Read before saving, since after a successful save the default id is no
                    // longer empty; an empty id means this is the user's first saved store.
                    final boolean isItFirstFavoriteLocation = library.defaultLocationId().isEmpty();
                    TPDefaultLocationItem.saveDefaultLocation(searchResult.storeInformation(),
                            new TPDefaultLocationItem.SaveLocationCallback() {
                                @Override
                                public void onLocationSavedSuccess() {
                                    if (isItFirstFavoriteLocation) {
                                        // Success work is posted to the UI thread before touching
                                        // the fragment or the list. After a first save the
                                        // activity finishes with the fragment's alert, and on
                                        // every success the list redraws, so this row switches to
                                        // the my-pharmacy label.
                                        activity.runOnUiThread(detailsStoreLocatorFragment::finishActivityWithAllSetAlert);
                                    }
                                    activity.runOnUiThread(() -> {
                                        notifyDataSetChanged();
                                    });
                                }

                                @Override
                                public void onLocationSavedError() {
                                    // notifyLocationSavedError makes its own switch to the UI
                                    // thread.
                                    notifyLocationSavedError();
                                }
                            });
                });

                // Only "fill" and "select" change this button; any other mode, or null, keeps the
                // label from the layout and the direct-save listener above.
                String locationsMode = detailsStoreLocatorFragment.getLocationsMode();
                if (locationsMode != null) {
                    FMSTextView label = setAsMyPharmacyButton.findViewById(R.id.label);
                    if (locationsMode.equals("fill") || locationsMode.equals("select")) {
                        if (locationsMode.equals("fill")) {
                            label.setText(activity.getString(R.string.location_store_details_fill_at_this_pharmacy));
                        } else {
                            label.setText(activity.getString(R.string.location_store_details_select_this_pharmacy));

                        }
                        // setOnClickListener replaces the direct-save listener, so in these two
                        // modes a tap first asks for confirmation.
                        setAsMyPharmacyButton.setOnClickListener((View v) -> {
                            final FMSAlertController favoriteStoreConfirmationAlert =
                                    new FMSAlertController(
                                            activity,
                                            activity.getString(R.string.location_setPreferred_title),
                                            activity.getString(R.string.location_setPreferred_message),
                                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                                    );

                            // Declining still returns this store to the caller through
                            // reportFillPharmacy, without saving it as the default.
                            favoriteStoreConfirmationAlert.addAction(new FMSAlertAction(
                                    activity.getString(R.string.location_setPreferred_button_no),
                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                    (FMSAlertAction action) -> {
                                        reportFillPharmacy();
                                    }));

                            favoriteStoreConfirmationAlert.addAction(new FMSAlertAction(
                                    activity.getString(R.string.location_setPreferred_button_yes),
                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                    (FMSAlertAction action) -> {

                                        // The same first-save test as the direct path; here the
                                        // success callback calls the fragment directly, without
                                        // posting to the UI thread, and does not redraw the list.
                                        final boolean isItFirstFavoriteLocation = library.defaultLocationId().isEmpty();
                                        TPDefaultLocationItem.saveDefaultLocation(searchResult.storeInformation(),
                                                new TPDefaultLocationItem.SaveLocationCallback() {
                                                    @Override
                                                    public void onLocationSavedSuccess() {
                                                        if (isItFirstFavoriteLocation) {
                                                            detailsStoreLocatorFragment.finishActivityWithAllSetAlert();
                                                        }
                                                    }

                                                    @Override
                                                    public void onLocationSavedError() {
                                                    }
                                                });
                                        // This runs as soon as saveDefaultLocation returns, not
                                        // from its callbacks, so the store id is returned to the
                                        // caller whichever callback fires.
                                        reportFillPharmacy();
                                    }));

                            favoriteStoreConfirmationAlert.show();
                        });
                    }
                }

            }
            return rowView;
        } else if (position == rowHours) {
            // Hours
            View rowView = inflater.inflate(R.layout.locations_store_hours_layout,
                    parent, false);

            // The hours row lists each hours entry of every department under its own bold title.
            LinearLayout container = rowView.findViewById(R.id.container);
            final TPStoreInformation storeInfo = searchResult.storeInformation();
            if (storeInfo != null && storeInfo.getDepartments() != null) {
                for (TPStoreDepartment department : storeInfo.getDepartments()) {
                    if (department.getHours() != null) {
                        for (TPStoreHours hours : department.getHours()) {
                            buildHoursLayout(inflater, container, hours);
                        }
                    }
                }
            }
            // The row starts collapsed; onItemClick expands it.
            container.setVisibility(View.GONE);
            return rowView;
        } else if (position == rowContact) {
            // Contact
            View rowView = inflater.inflate(R.layout.locations_store_contact_layout,
                    parent, false);

            LinearLayout container = rowView.findViewById(R.id.container);
            // The row starts collapsed, even if no contacts are added below.
            container.setVisibility(View.GONE);

            final TPStoreInformation storeInfo = searchResult.storeInformation();
            if (storeInfo != null && storeInfo.getDepartments() != null) {
                for (TPStoreDepartment department : storeInfo.getDepartments()) {
                    // A department gets a title only when at least one of its three contact lists
                    // has entries; its contacts then follow in the order phone, email, fax.
                    if (department.callableContacts() != null &&
                            department.callableContacts().size() > 0
                            ||
                            department.emailableContacts() != null &&
                                    department.emailableContacts().size() > 0
                            ||
                            department.faxableContacts() != null &&
                                    department.faxableContacts().size() > 0
                    ) {
                        container.addView(getTextViewDepartmentTitle(
                                container.getContext(), department.name()));

                        for (TPStoreContact contact : department.callableContacts()) {
                            addCallableContact(inflater, container, contact);
                        }
                        for (TPStoreContact contact : department.emailableContacts()) {
                            addEmailableContact(inflater, container, contact);
                        }
                        for (TPStoreContact contact : department.faxableContacts()) {
                            addFaxableContact(inflater, container, contact);
                        }
                    }
                }
            }
            return rowView;
        } else if (position == rowServices) {
            // Services
            View rowView = inflater.inflate(R.layout.locations_store_services_layout,
                    parent, false);

            LinearLayout container = rowView.findViewById(R.id.container);
            container.setVisibility(View.GONE);

            final TPStoreInformation storeInfo = searchResult.storeInformation();
            if (storeInfo != null) {
                // Each service becomes a bullet line showing the name that service returns for
                // "en".
                for (TPStoreService service : storeInfo.services()) {
                    LinearLayout serviceLayout = (LinearLayout) inflater.inflate(
                            R.layout.locations_store_services_item, container, false);
                    FMSTextView serviceTextView = serviceLayout.findViewById(R.id.service);
                    String serviceName = service.name("en");
                    serviceTextView.setText(String.format("• %s", serviceName));
                    container.addView(serviceLayout);
                }
            }
            return rowView;
        }
        return null;
    }

    /**
     * Ends the activity with RESULT_OK and the store id under the "storeId" extra, so the screen
     * that opened it receives the chosen store.
     */
    private void reportFillPharmacy() {
        Intent intent = new Intent();
        intent.putExtra("storeId", searchResult.storeId());

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Adds a bold title, then one row per day name from the location_day_names array, pairing day
     * i with hours entry i. A null entry adds nothing.
     */
    private void buildHoursLayout(LayoutInflater inflater, LinearLayout container, TPStoreHours hours) {
        if (hours == null) {
            return;
        }
        container.addView(getTextViewDepartmentTitle(container.getContext(), hours.name()));
        ArrayList<String> hoursArray = hours.hours();
        String hoursText;
        String[] daysOfWeek = activity.getResources().getStringArray(R.array.location_day_names);
        for (int i = 0; i < daysOfWeek.length; i++) {

            // Reset for every day so a missing entry shows the unknown-hours text rather than the
            // previous day's value.
            hoursText = activity.getString(R.string.location_unknown_hours);

            try {
                // An index past the end of the list, or a null list, throws here; the error is
                // logged with the store id and the unknown-hours text stays. Example: seven day
                // names and five entries leave the last two days unknown.
                hoursText = hoursArray.get(i);
            } catch (Exception e) {
                Log.e(FMSApplication.APP_LOG_TAG, "TPStoreLocatorDetailsAdapter.getView: Store " + searchResult.storeId() + ": " + e.toString());
            }

            LinearLayout hoursItem =
                    (LinearLayout) inflater.inflate(R.layout.locations_store_hours_item,
                            container, false);
            FMSTextView dayView = hoursItem.findViewById(R.id.day);
            dayView.setText(daysOfWeek[i]);
            FMSTextView hoursView = hoursItem.findViewById(R.id.hours);
            hoursView.setText(hoursText);
            container.addView(hoursItem);
        }
    }

    /**
     * getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling twice;
     * the vertical padding of 10 is in raw pixels.
     */
    private FMSTextView getTextViewDepartmentTitle(Context context, String departmentName) {
        FMSTextView departmentNameView = new FMSTextView(context);
        departmentNameView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        departmentNameView.setTextColor(ContextCompat.getColor(context, R.color.fmsTextColor));
        departmentNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.locations_font_caption));
        departmentNameView.setText(departmentName);
        departmentNameView.setPadding(0, 10, 0, 10);
        departmentNameView.setTypeface(Typeface.DEFAULT_BOLD);
        return departmentNameView;
    }

    /**
     * Fills one summary label with the list name placed into the location_hours_format string and
     * the entry for dayIndex; the caller passes only lists that are non-null and non-empty.
     */
    private void showHoursForToday(LinearLayout lableItemView, TPStoreHours hours, int dayIndex) {
        // A list without an entry for the day shows the unknown-hours text, as the Hours row does.
        String hoursText = dayIndex < hours.hours().size() ? hours.hours().get(dayIndex)
                : activity.getString(R.string.location_unknown_hours);
        FMSTextView labelName = lableItemView.findViewById(R.id.store_label_title);
        FMSTextView labelValue = lableItemView.findViewById(R.id.store_label_value);

        labelName.setText(String.format(lableItemView.getContext()
                .getString(R.string.location_hours_format), hours.name()));
        labelValue.setText(hoursText);
    }

    /**
     * Phone contacts are tinted with the primary color and open a dialer through a chooser with a
     * tel: URI built from the shown text; ACTION_DIAL fills in the number without placing the
     * call.
     */
    private void addCallableContact(LayoutInflater inflater, LinearLayout container, TPStoreContact contact) {
        LinearLayout contactItem =
                (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item,
                        container, false);
        String title = contact.name();
        String value = contact.contact();
        FMSTextView titleView = contactItem.findViewById(R.id.label);
        titleView.setText(title);
        FMSTextView contactView = contactItem.findViewById(R.id.contact);
        contactView.setText(value);
        contactView.setTextColor(activity.getResources().getColor(R.color.tpPrimaryColor));

        contactView.setOnClickListener((View view) -> {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + contactView.getText().toString()));
                // Any exception from building or starting the intent is caught, and the tap then
                // has no effect.
                activity.startActivity(Intent.createChooser(callIntent, "Phone call"));
            } catch (Exception ex) {
            }
        });

        container.addView(contactItem);
    }

    /**
     * Email contacts are tinted and send a plain-text ACTION_SEND through a chooser, with the
     * shown text as the single EXTRA_EMAIL recipient.
     */
    private void addEmailableContact(LayoutInflater inflater, LinearLayout container, TPStoreContact contact) {
        LinearLayout contactItem =
                (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item,
                        container, false);
        String title = contact.name();
        String value = contact.contact();
        FMSTextView titleView = contactItem.findViewById(R.id.label);
        titleView.setText(title);
        FMSTextView contactView = contactItem.findViewById(R.id.contact);
        contactView.setText(value);
        contactView.setTextColor(activity.getResources().getColor(R.color.tpPrimaryColor));

        contactView.setOnClickListener((View view) -> {
            try {
                String recipient = contactView.getText().toString();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                activity.startActivity(Intent.createChooser(intent, "Email"));
            } catch (Exception ex) {
            }
        });

        container.addView(contactItem);
    }

    /**
     * Fax numbers are shown as plain text, with no tint and no tap action.
     */
    private void addFaxableContact(LayoutInflater inflater, LinearLayout container, TPStoreContact contact) {
        LinearLayout contactItem =
                (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item,
                        container, false);
        String title = contact.name();
        String value = contact.contact();
        FMSTextView titleView = contactItem.findViewById(R.id.label);
        titleView.setText(title);
        FMSTextView contactView = contactItem.findViewById(R.id.contact);
        contactView.setText(value);
        container.addView(contactItem);
    }

    /**
     * Adds a row with a manager's title and name from the department item layout; a null manager
     * adds nothing.
     */
    private void addManager(LayoutInflater inflater, LinearLayout container, TPStoreManager manager) {
        if (manager != null) {
            LinearLayout contactItem =
                    (LinearLayout) inflater.inflate(R.layout.locations_store_department_item,
                            container, false);
            String title = manager.title();
            String name = manager.name();
            FMSTextView titleView = contactItem.findViewById(R.id.title);
            titleView.setText(title);
            FMSTextView nameView = contactItem.findViewById(R.id.name);
            nameView.setText(name);
            container.addView(contactItem);
        }
    }

    /**
     * Replaces the result and redraws all rows; getCount is evaluated again, so the services row
     * appears or disappears to match the new result.
     */
    public void setSearchResult(TPStoreSearchResult searchResult) {
        this.searchResult = searchResult;
        notifyDataSetChanged();
    }

    /**
     * The view must be the row returned by getView for that position, holding an expand_button
     * image and a container layout; the details row and unknown positions are ignored. Each call
     * flips the container between GONE and VISIBLE and swaps the arrow to down or right to match.
     */
    public void onItemClick(int position, View view) {
        switch (position) {
            case rowHours:
            case rowContact:
            case rowServices: {
                LinearLayout content = (LinearLayout) view;
                ImageView imageView = content.findViewById(R.id.expand_button);
                LinearLayout container = content.findViewById(R.id.container);
                if (container.getVisibility() == View.GONE) {
                    container.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.location_button_down_arrow);
                } else {
                    container.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.location_button_right_arrow);
                }
            }
        }
    }

    /**
     * Declares the same three calls getView makes on the details fragment: the user's location for
     * the distance, the locations mode for the select button, and finishing after a first default
     * store is saved.
     */
    public interface LocationInfoProvider {
        LatLng getLocation();

        String getLocationsMode();

        void finishActivityWithAllSetAlert();
    }


    /**
     * Can be called from any thread, since it posts the alert to the UI thread; it does nothing
     * when no activity was captured at construction.
     */
    public void notifyLocationSavedError() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
// show an error message
                FMSAlertController cantSetPreferredLocationAlert =
                        new FMSAlertController(
                                activity,
                                activity.getString(R.string.location_setPreferred_error_title),
                                activity.getString(R.string.location_setPreferred_error_message),
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                        );

                cantSetPreferredLocationAlert.addAction(new FMSAlertAction(
                        android.R.string.ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                        null));
                cantSetPreferredLocationAlert.show();
            });
        }
    }
}
