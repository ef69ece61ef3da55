/*
 * Shows a library's store locations as a list and a map, and opens a details screen for the store
 * the user picks. On view creation it reads the arguments, fills the shared static
 * TPStoreSearchResult list with every store of the library, and binds that list to the list
 * adapter. When online it fetches store locations and, once permission and location services allow
 * it, finds a device position. It then runs a store search on an FMSThread whose UI-thread step
 * refills, sorts and redisplays that same shared list. The search, the list and the map all share
 * the mLocation and referenceLocation fields and the static result list, so they must stay in
 * step.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPLocation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreLocations;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchRequest;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPInitialStoreLocatorFragment extends TPStoreLocatorFragment implements TPLocationsListFragment.OnListItemClick, TPPharmacyListAdapter.OnMoreBtnClick, TPPharmacyListAdapter.LocationProvider {

    /**
     * Local result flags inside the search's UI-thread step; they only pick between rebuilding the
     * list and showing the "no results" alert.
     */
    final private int MATCHES_LIST_EMPTY = 0;
    final private int MATCHES_LIST_SUCCESS = 1;
    /**
     * Request code that onActivityResult must match before it looks at the location providers
     * again.
     */
    private static final int INITIAL_STORE_LOCATOR_LOCATION_SETTINGS = 20;

    /**
     * Both child fragments are looked up by id in onViewCreated, so any method that uses them
     * needs onViewCreated to have run first.
     */
    private TPLocationsListFragment listFragment;
    private TPLocationsMapFragment mapFragment;
    private TPPharmacyListAdapter pharmacyListAdapter;

    private ProgressDialog progress = null;
    /**
     * Created in onViewCreated and stopped in onDestroy, so onDestroy relies on onViewCreated
     * having run.
     */
    private OkhttpClientServerFactory client;

    /**
     * Holds the only search still allowed to publish results; startSearchStore cancels it before
     * it replaces it.
     */
    private FMSThread searchForLocationThread;

    /**
     * Read from the arguments and passed on unchanged to the details screen under the same key.
     */
    private boolean needRedirectToHomePage = false;

    private String locationsMode;
    /**
     * Id of the selected store, or an empty string after the selection is cleared;
     * onConfigurationChanged uses it to select the same row again.
     */
    private String currentStoreId;
    private boolean showSecondaryAlert = true;

    /**
     * One-shot listener: on its first callback it unregisters itself from every provider it was
     * added to, and it fills mLocation only if nothing set it first.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            Activity activity = getActivity();
            if (activity != null) {
                LocationManager locationManager = (LocationManager) activity.getSystemService(
                        Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    // Removing this listener stops updates from every provider that getGPS or
                    // onActivityResult registered, not just the one that fired.
                    locationManager.removeUpdates(this);
                }
            }

            // A position from the arguments or from getGPS wins over this callback. The callback
            // does not start a search on its own; it only makes a position ready for later calls.
            if (mLocation == null) {
                mLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    private static List<?> toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.locations_initial_store_layout, container, false);
    }

    /**
     * Sets up the screen in a fixed order. The child fragments are found first, then the arguments
     * (position, mode, library) are read. Next the shared list is filled and bound, and the search
     * path runs last. The result is a full store list even when no search follows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        TPMainActivity activity = (TPMainActivity) getActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        getNavigationItem().setTitle(getString(R.string.locations_title));

        FMSNavigationController controller = getNavigationController();
        if (controller != null) {
            controller.setToolbarHidden(true);
        }

        // The map gets this fragment as its "more" handler so a tap on a marker's button reaches
        // onMoreBtnCLick.
        mapFragment =
                (TPLocationsMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.fragmentMap);
        if (mapFragment != null) {
            mapFragment.setListenerOnMoreBtnClick(this);

            if (wasPoppedFromNavigationController) {
                mapFragment.parentWasPoppedFromNavigationController();
            }
        }

        // The list reports row taps back through onListItemClick.
        listFragment =
                (TPLocationsListFragment) getChildFragmentManager()
                        .findFragmentById(R.id.fragmentList);
        if (listFragment != null) {
            listFragment.setListenerOnItemClick(this);
            listFragment.requestFocus();
        }

        Bundle arguments = getArguments();
        if (arguments != null) {

            // Both coordinates must be present; a position passed this way skips the GPS lookup in
            // startLocationSearch.
            if (arguments.containsKey("lng") && arguments.containsKey("lat")) {
                mLocation = new LatLng(arguments.getDouble("lat"), arguments.getDouble("lng"));
            }
            needRedirectToHomePage = arguments.getBoolean("need_to_redirect_to_homepage", false);
            locationsMode = arguments.getString("locationsMode");
            String libId = arguments.getString("libraryIdentifier");
            if (libId != null) {
                // The library is replaced only when an identifier is given; otherwise
                // setSearchResultAll uses whatever library was already set.
                library = TPLibraryManager.getInstance().libraryWithIdentifier(libId);
            }
        }
        // This needs listFragment and the library from the arguments, so it must stay after both
        // are set above.
        setSearchResultAll();

        // Created before any search can start, since progressShow and progressHide from the search
        // thread use it.
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.dialog_loading));
        progress.setCancelable(true);

        client = new OkhttpClientServerFactory();

        if (!FMSUtils.isOnline()) {
            // Network is offline. Well, we'll just have to make do with
            // whatever was loaded last.
            //
            alertAboutNetworkConnectionInitially();
        } else {
            // Started whether or not a position can be found, so store data still loads when
            // location access is refused.
            TPStoreLocations.fetchStoreLocations();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // On Android 6 and later the permission must be granted at run time; the denied
                // path goes on in onRequestPermissionsResult.
                if (mapFragment.hasLocationPermissions(getActivity())) {

                    // Location permission is granted, but location service
                    // still needs to be enabled.
                    //
                    if (TPLocationsMapFragment.isLocationEnabled()) {
                        startLocationSearch();
                    } else {
                        alertAboutLocationDisabled();
                    }
                } else {
                    // Location permission is not granted. Request permissions.
                    // If the user rejects them, we will handle it in
                    // onRequestPermissionsResult().
                    //
                    mapFragment.requestLocationPermissions(getActivity());
                }
            } else {
                // There's no need to ask for permission in earlier versions.
                // But we still need to check if location services are enabled.
                //
                if (TPLocationsMapFragment.isLocationEnabled()) {
                    startLocationSearch();
                } else {
                    alertAboutLocationDisabled();
                }
            }
        }

        if (controller != null) {
            controller.setToolbarHidden(true, false);
        }
    }

    @Override
    public void onDestroy() {
        // The request is stopped, the search thread is cancelled and the location listener is
        // removed so that no callback touches this fragment after it is gone. The dialog is
        // dismissed so its window does not outlive the fragment.
        client.stopRequest();
        if (searchForLocationThread != null) {
            searchForLocationThread.cancel();
        }
        Activity activity = getActivity();
        if (activity != null) {
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        progress.dismiss();
        super.onDestroy();
    }

    /**
     * Runs after a search has found results. It makes one more try for a position when none is
     * known yet, then builds a fresh adapter over the shared list and puts a marker on the map for
     * each result. If the list turns out empty, it shows the "no results" alert instead.
     */
    private void initUIElements() {

        if (mLocation == null) {
            getGPS();
        }

        if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {

            pharmacyListAdapter =
                    new TPPharmacyListAdapter(
                            library,
                            this,
                            TPStoreSearchResult.allStoreSearchResults(),
                            this);
            listFragment.setAdapter(pharmacyListAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults());
        } else {
            // Falls back to the application context when the fragment is detached, so the alert
            // can still be built.
            ContextWrapper parent = getActivity();
            if (parent == null) {
                parent = FMSApplication.getInstance();
            }

            FMSAlertController builder =
                    new FMSAlertController(
                            parent,
                            getString(R.string.location_dialog_search_res),
                            getString(R.string.location_dialog_search_null),
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            builder.addAction(
                    new FMSAlertAction(
                            android.R.string.ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null));
            builder.show();
        }
    }

    /**
     * Finds the row of the selected store by its id, not by a stored index, and selects it again
     * after a configuration change. An empty id means no selection, so nothing is done.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentStoreId != null && !currentStoreId.isEmpty()) {
            for (int i = 0; i < TPStoreSearchResult.allStoreSearchResults().size(); i++) {
                if (TPStoreSearchResult.allStoreSearchResults().get(i).storeId().equals(currentStoreId)) {
                    listFragment.updateSelection(i);
                }
            }
        }
    }

    /**
     * Both progress helpers post to the UI thread because the search thread calls them; they do
     * nothing once the fragment is detached.
     */
    private void progressShow() {
        TPMainActivity activityContainer = (TPMainActivity) getActivity();
        if (activityContainer != null) {
            activityContainer.runOnUiThread(
                    () -> {
                        if (progress != null) {
                            progress.show();
                        }
                    });
        }
    }

    private void progressHide() {
        TPMainActivity activityContainer = (TPMainActivity) getActivity();
        if (activityContainer != null) {
            activityContainer.runOnUiThread(
                    () -> {
                        progress.hide();
                    });
        }
    }

    /**
     * Pushes the details screen. Its bundle uses the same keys onViewCreated reads ("storeId"
     * aside), so the details screen gets the same mode, library, redirect flag and position.
     * Latitude and longitude are added only when location() returns a value.
     */
    private void showStoreInformation(String storeId) {
        TPDetailsStoreLocatorFragment storeLocatorFragment = new TPDetailsStoreLocatorFragment();
        Bundle bundle = new Bundle();

        bundle.putString("storeId", storeId);
        if (locationsMode != null) {
            bundle.putString("locationsMode", locationsMode);
        }

        LatLng location = location();
        if (location != null) {
            bundle.putDouble("lat", location.latitude);
            bundle.putDouble("lng", location.longitude);
        }

        bundle.putBoolean("need_to_redirect_to_homepage", needRedirectToHomePage);

        // Assumes a library is set; setSearchResultAll in onViewCreated needs one too, so by this
        // point it has been used already.
        bundle.putString("libraryIdentifier", library.getLibraryIdentifier());

        storeLocatorFragment.setArguments(bundle);

        FMSNavigationController controller = getNavigationController();
        if (controller != null) {
            controller.push(storeLocatorFragment, true);
        }
    }

    /**
     * Tries the enabled providers from the last to the first. It registers locationListener on
     * each provider it visits and stops at the first one with a last-known fix. For example, with
     * providers [gps, network, passive], a fix from passive means only passive gets the listener.
     * With no fix anywhere, all three are registered and mLocation stays as it was. In that case
     * the listener may fill it later.
     */
    private void getGPS() {
        TPMainActivity activityContainer = (TPMainActivity) getActivity();
        if (activityContainer == null) {
            return;
        }

        LocationManager lm =
                (LocationManager)
                        activityContainer.getSystemService(
                                Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }

        Location l = null;
        List<String> providers = lm.getProviders(true);
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            lm.requestLocationUpdates(providers.get(i), 0, 0, locationListener);

            // Registration comes before this check, so the provider that gave the fix is still
            // listened to.
            if (l != null) {
                break;
            }
        }

        if (l != null) {
            mLocation = new LatLng(l.getLatitude(), l.getLongitude());
            FMSLog.v(l.getLatitude() + " " + l.getLongitude());
        }
    }

    /**
     * Only the newest search may publish results. The previous thread is cancelled before a new
     * one is created. The shared result list backs the shown adapter, so the search refills and
     * sorts it on the UI thread.
     */
    private void startSearchStore(TPStoreSearchRequest request) {
        request.toTelemetryDetails();
        progressShow();
        if (searchForLocationThread != null) {
            searchForLocationThread.cancel();
        }

        // The search itself runs inside the posted UI-thread block. The thread only checks for
        // cancellation, hides the dialog and posts that block.
        searchForLocationThread =
                new FMSThread(
                        () -> {
                            // A cancelled search returns before touching the UI, so a stale result
                            // never rebuilds the list, shows the empty alert or hides the newer
                            // search's dialog.
                            if (FMSThread.isCurrentThreadCancelled()) {
                                return;
                            }
                            progressHide();

                            TPMainActivity activityContainer = (TPMainActivity) getActivity();
                            if (activityContainer != null) {
                                activityContainer.runOnUiThread(
                                        () -> {
                                            // Refills the shared static list that the current
                                            // adapter also holds. The sort and
                                            // notifyDataSetChanged below therefore change the rows
                                            // on screen directly.
                                            TPStoreSearchResult.searchForLocation(request, library);
                                            int result = MATCHES_LIST_EMPTY;
                                            if (TPStoreSearchResult.allStoreSearchResults().size() > 0) {
                                                result = MATCHES_LIST_SUCCESS;
                                                // The sort measures distances from this snapshot, so
                                                // a later change to mLocation does not change the
                                                // order of this result.
                                                referenceLocation = mLocation;

                                                final String defaultStoreId = library.defaultLocationId();

                                                // Default store first, then by distance (or by name without a location)
                                                Collections.sort(
                                                        TPStoreSearchResult.allStoreSearchResults(),
                                                        (store1, store2) -> {


                                                            // The library's default store always sorts first.
                                                            // For example, with default id "12" and stores "12",
                                                            // B at 3 km and C at 1 km, the order is "12", C, B.
                                                            if (store1.storeId().equals(defaultStoreId)) {
                                                                return -1;
                                                            }

                                                            if (store2.storeId().equals(defaultStoreId)) {
                                                                return 1;
                                                            }

                                                            // With no known position, stores are ordered by name
                                                            // without regard to case, still after the default
                                                            // store.
                                                            if (referenceLocation == null) {
                                                                return store1.name().compareToIgnoreCase(store2.name());
                                                            }

                                                            LatLng latLngStore1 = store1.location().latLng;
                                                            LatLng latLngStore2 = store2.location().latLng;
                                                            return Double.compare(FMSMapUtils.distance(latLngStore1, referenceLocation),
                                                                    FMSMapUtils.distance(latLngStore2, referenceLocation));
                                                        });
                                            }
                                            progressHide();
                                            // The old adapter is told about the change first; for
                                            // a non-empty result initUIElements then sets a new
                                            // adapter over the same list.
                                            TPPharmacyListAdapter adapter = listFragment.adapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            if (result == MATCHES_LIST_SUCCESS) {
                                                initUIElements();
                                            } else {
                                                FMSAlertController builder =
                                                        new FMSAlertController(
                                                                activityContainer,
                                                                getString(R.string.location_dialog_search_res),
                                                                getString(R.string.location_dialog_search_null),
                                                                FMSAlertController.FMSAlertControllerStyle
                                                                        .FMSAlertControllerStyleAlert);
                                                builder.addAction(
                                                        new FMSAlertAction(
                                                                android.R.string.ok,
                                                                FMSAlertAction.FMSAlertActionStyle
                                                                        .FMSAlertActionStyleCancel,
                                                                null));
                                                builder.show();
                                            }
                                        });
                            }
                        });
        searchForLocationThread.start();
    }

    /**
     * Position -1 clears the selection and sets currentStoreId to an empty string, so
     * onConfigurationChanged selects nothing. Any other position selects that row and opens its
     * details.
     */
    @Override
    public void onListItemClick(int position) {
        if (position != -1) {
            currentStoreId = TPStoreSearchResult.allStoreSearchResults().get(position).storeId();
        } else {
            currentStoreId = "";
        }
        listFragment.updateSelection(position);
        if (position != -1) {
            showStoreInformation(TPStoreSearchResult.allStoreSearchResults().get(position).storeId());
        }
    }

    /**
     * Hands the adapter the current device or argument position; this can be null before any fix
     * arrives.
     */
    @Override
    public LatLng getCurrentLocation() {
        return mLocation;
    }

    /**
     * The list selection and map markers are updated for any position, including -1. The details
     * screen opens only for a real position while the shared list has entries.
     */
    @Override
    public void onMoreBtnCLick(int position) {
        listFragment.updateSelection(position);
        mapFragment.updateStoreMarkers(position);
        if (position != -1 && TPStoreSearchResult.allStoreSearchResults().size() > 0) {
            currentStoreId = TPStoreSearchResult.allStoreSearchResults().get(position).storeId();
            showStoreInformation(TPStoreSearchResult.allStoreSearchResults().get(position).storeId());
        }
    }

    /**
     * Only a successful return with this request code while attached counts. An empty
     * allowed-providers setting means location is still off, so the user is alerted. Otherwise
     * locationListener is registered on every enabled provider so that a fix can fill mLocation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity parent = getActivity();

        if (resultCode == Activity.RESULT_OK
                && requestCode == INITIAL_STORE_LOCATOR_LOCATION_SETTINGS
                && parent != null) {
            String secureSetting =
                    Settings.Secure.getString(
                            parent.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (secureSetting.length() == 0) {

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FMSAlertController alertController =
                        new FMSAlertController(
                                parent,
                                getString(R.string.location_dialog_location_detector),
                                getString(R.string.location_dialog_location_not_select),
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.addAction(
                        new FMSAlertAction(
                                android.R.string.ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                null));
                alertController.show();
            } else {
                LocationManager lm =
                        (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    List<String> providers = lm.getProviders(true);
                    for (int i = providers.size() - 1; i >= 0; i--) {
                        lm.requestLocationUpdates(
                                providers.get(i), 0, 0, locationListener);
                    }
                }
            }
        }
    }

    /**
     * Resets the shared static list to one result per store of the library, in the order the store
     * map's values iterate. The adapter wraps that same list object, so later in-place changes
     * show up in the list view without a new adapter.
     */
    private void setSearchResultAll() {
        Collection<TPStoreInformation> stores = library.allStores().values();

        TPStoreSearchResult.allStoreSearchResults().clear();

        for (TPStoreInformation item : stores) {
            TPStoreSearchResult.allStoreSearchResults().add(new TPStoreSearchResult(item));
        }

        pharmacyListAdapter =
                new TPPharmacyListAdapter(
                        library,
                        this,
                        TPStoreSearchResult.allStoreSearchResults(),
                        this);
        listFragment.setAdapter(pharmacyListAdapter);
    }

    /**
     * Any entry that is not granted sends the user to the settings alert. An empty grantResults
     * array counts as no denial and goes on to the location-services check. The request code is
     * not checked, so every permission result for this fragment takes this path.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        boolean hasExplicitDenial = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasExplicitDenial = true;
                break;
            }
        }

        if (hasExplicitDenial) {
            alertAboutLocationPermissions();
        } else if (!TPLocationsMapFragment.isLocationEnabled()) {
            alertAboutLocationDisabled();
        } else {
            startLocationSearch();
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The settings button opens the
     * app's system settings and finishes the activity. The skip button only closes the alert and
     * leaves the full store list in place.
     */
    private void alertAboutLocationPermissions() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(
                    () -> {
                        FMSAlertController alertController =
                                new FMSAlertController(
                                        activity,
                                        getString(R.string.location_need_location_access_title),
                                        getString(R.string.location_need_location_access_message),
                                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        alertController.addAction(
                                new FMSAlertAction(
                                        activity.getString(
                                                R.string
                                                        .location_need_location_access_button_settings),
                                        FMSAlertAction.FMSAlertActionStyle
                                                .FMSAlertActionStyleDefault,
                                        (action -> {
                                            activity.startActivity(
                                                    new Intent(
                                                            Settings
                                                                    .ACTION_APPLICATION_SETTINGS));
                                            activity.finish();
                                        })));
                        alertController.addAction(
                                new FMSAlertAction(
                                        activity.getString(
                                                R.string.location_need_location_access_button_skip),
                                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                        null));
                        alertController.show();
                    });
        }
    }

    /**
     * Shown when permission is granted, or not needed, but location services are off. No search
     * runs, and only the full store list from setSearchResultAll stays visible.
     */
    private void alertAboutLocationDisabled() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(
                    () -> {
                        FMSAlertController alertController =
                                new FMSAlertController(
                                        activity,
                                        getString(R.string.location_location_disabled_title),
                                        getString(R.string.location_location_disabled_message),
                                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        alertController.addAction(
                                new FMSAlertAction(
                                        android.R.string.ok,
                                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                        null));
                        alertController.show();
                    });
        }
    }

    /**
     * Posted to the UI thread like the other alerts, and a no-op when the fragment is detached.
     */
    private void alertAboutNetworkConnectionInitially() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(
                    () -> {
                        FMSAlertController controller =
                                new FMSAlertController(
                                        activity,
                                        getString(R.string.location_internet_offline_initial_title),
                                        getString(R.string.location_internet_offline_initial_message),
                                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        controller.addAction(
                                new FMSAlertAction(
                                        android.R.string.ok,
                                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                        null));
                        controller.show();
                    });
        }
    }

    /**
     * Looks for a position with getGPS only when none came from the arguments or an earlier fix.
     * If there is still no position, no search starts and no alert is shown, so the full list
     * stays as it is.
     */
    private void startLocationSearch() {
        if (mLocation == null) {
            getGPS();
        }
        if (mLocation != null) {
            startSearchStore(new TPStoreSearchRequest(new TPLocation(mLocation.latitude, mLocation.longitude), 0));
        }
    }
}
