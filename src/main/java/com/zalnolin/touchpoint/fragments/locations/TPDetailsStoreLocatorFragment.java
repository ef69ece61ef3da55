/*
 * Shows one store's details as a child map of store markers and a child list backed by a details
 * adapter, both fed from the shared static store search results and the current store id.
 * onCreateView reads the Bundle arguments, then initUIElements builds the adapter and markers. If
 * no location is known, getGPS takes the last known fix and registers a one-shot listener that
 * rebuilds the adapter and markers on its first fix. A "more" tap on a row makes that store
 * current, and onDestroy unregisters the listener. The static helpers turn org.json trees into
 * plain Java maps and lists.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPStoreLocatorDetailsAdapter;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPDetailsStoreLocatorFragment extends TPStoreLocatorFragment
        implements TPLocationsListFragment.OnListItemClick, TPPharmacyListAdapter.OnMoreBtnClick, TPStoreLocatorDetailsAdapter.LocationInfoProvider {

    /**
     * Keys read from the arguments in onCreateView; kStoreId and kLibraryIdentifier are public so
     * callers can fill the same Bundle.
     */
    private static final String kLocationsMode = "locationsMode";
    private static final String kLatitude = "lat";
    private static final String kLongitude = "lng";
    public static final String kStoreId = "storeId";
    public static final String kLibraryIdentifier = "libraryIdentifier";
    /**
     * Request code checked in onActivityResult; only a cancelled result with this code leads to
     * the provider check.
     */
    private static final int NAVIGATION = 20;

    private String locationsMode;
    private String currentStoreId;

    private TPLocationsMapFragment mapFragment;
    private TPStoreLocatorDetailsAdapter listAdapter;
    private TPDetailsStoreLocatorListFragment listFragment;
    /**
     * Set from the "need_to_redirect_to_homepage" argument; while false,
     * finishActivityWithAllSetAlert returns without doing anything.
     */
    private boolean needRedirectToHomePage = false;

    /**
     * Listener removes itself on its first fix, so at most one fix per registration is handled.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            Activity activity = getActivity();
            if (activity == null)
                return;


            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                locationManager.removeUpdates(this);
            // Only the first fix fills mLocation; a location already taken from the arguments or a
            // last known fix makes later fixes do nothing beyond unregistering.
            if(mLocation==null){
                mLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // Rebuilds the adapter and markers only when shared results exist, so they are
                // built again once a location is known.
                if(TPStoreSearchResult.allStoreSearchResults().size() > 0){
                    listAdapter = new TPStoreLocatorDetailsAdapter(library, TPDetailsStoreLocatorFragment.this, TPStoreSearchResult.storeSearchResultWithId(currentStoreId));
                    listFragment.setAdapter(listAdapter);
                    mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(), currentStoreId);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Each value is converted through fromJson, so nested objects and arrays become nested maps
     * and lists.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        for (@SuppressWarnings("unchecked") Iterator<String> keysItr = object.keys(); keysItr.hasNext();) {
            String key = keysItr.next();
            Object value = object.get(key);

            map.put(key, fromJson(value));
        }
        return map;
    }

    /**
     * Keeps the array's order; element i of the array becomes element i of the list.
     */
    private static List<?> toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            Object listValue = fromJson(value);
            list.add(listValue);
        }
        return list;
    }

    /**
     * Objects become maps, arrays become lists, and any other value is returned as it is;
     * {"a":[1,{"b":2}]} becomes a map from "a" to a list holding 1 and a map from "b" to 2.
     */
    private static Object fromJson(Object jsonValue) throws JSONException {
        if (jsonValue instanceof JSONObject) {
            return toMap((JSONObject) jsonValue);
        } else if (jsonValue instanceof JSONArray) {
            return toList((JSONArray) jsonValue);
        } else {
            return jsonValue;
        }
    }


    public String locationsMode(){
        return locationsMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.locations_store_details_layout, container, false);

        DisplayMetrics dm = new DisplayMetrics();			
        TPMainActivity act = ((TPMainActivity) getActivity());
        if(act!=null){			
        	act.getWindowManager().getDefaultDisplay().getMetrics(dm);			
        }
		    
		    // Both child fragments come from the inflated layout; initUIElements below uses them
		    // to set the adapter and show markers.
		    mapFragment =  (TPLocationsMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap);
		    if (mapFragment != null) {
                // Passes on the inherited popped flag so the map fragment knows its parent came
                // back from a pop.
                if (wasPoppedFromNavigationController)
                    mapFragment.parentWasPoppedFromNavigationController();
                mapFragment.setListenerOnMoreBtnClick(this);
            }
		    listFragment =  (TPDetailsStoreLocatorListFragment) getChildFragmentManager().findFragmentById(R.id.fragmentList);
		    if (listFragment != null) {
                View listView = listFragment.view();
                listView.requestFocus();
            }

        Bundle arguments = this.getArguments();
        if(arguments != null){
            // Both coordinates must be present; otherwise mLocation is left as is and
            // initUIElements asks getGPS for one.
            if(arguments.containsKey(kLongitude) && arguments.containsKey(kLatitude)){
                mLocation = new LatLng(arguments.getDouble(kLatitude), arguments.getDouble(kLongitude));
            }

            needRedirectToHomePage = arguments.getBoolean("need_to_redirect_to_homepage", false);
            locationsMode = arguments.getString(kLocationsMode);
            // Defaults to "", so setTitleForStore and onConfigurationChanged can call isEmpty on
            // it when no store id was passed.
            currentStoreId = arguments.getString(kStoreId, "");
            String libraryIdentifier = arguments.getString(kLibraryIdentifier);
            // Without an identifier, the inherited library value is left unchanged.
            if (libraryIdentifier != null)
                library = TPLibraryManager.getInstance().libraryWithIdentifier(libraryIdentifier);
        }
        // Runs after the arguments are read because it depends on mLocation, currentStoreId and
        // library.
        initUIElements();
        setTitleForStore();
        return view;
    }

    private void setTitleForStore() {
        // The title becomes the name of the first result whose id matches; if none matches, the
        // title is not changed.
        if (!currentStoreId.isEmpty()) {
            for (TPStoreSearchResult result : TPStoreSearchResult.allStoreSearchResults()) {
                if (result.storeId().equals(currentStoreId)) {
                    setTitle(result.name());
                    break;
                }
            }
        }
        else
            setTitle("");
    }

    /* Initializes the UI elements */
    private void initUIElements(){
        // Check if we have location; otherwise look it up from the location providers.
        if(mLocation == null)
            getGPS();
        // With shared results, the adapter shows the result for currentStoreId. Otherwise, a
        // result is built from the stored store information and appended to the shared list so the
        // map has a marker for it. If neither exists, nothing is shown.
        if(TPStoreSearchResult.allStoreSearchResults().size() > 0){
            listAdapter = new TPStoreLocatorDetailsAdapter(library, this, TPStoreSearchResult.storeSearchResultWithId(currentStoreId));
            listFragment.setAdapter(listAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(), currentStoreId);
        }else if(TPStoreInformation.getStoreInformationByID(currentStoreId) != null){
            TPStoreSearchResult result = new TPStoreSearchResult(TPStoreInformation.getStoreInformationByID(currentStoreId));
            TPStoreSearchResult.allStoreSearchResults().add(result);
            listAdapter = new TPStoreLocatorDetailsAdapter(library, this, result);
            listFragment.setAdapter(listAdapter);
            mapFragment.showStoreMarkers(TPStoreSearchResult.allStoreSearchResults(), currentStoreId);
        }

    }

    ////////////TPStoreLocatorDetailsAdapter.LocationInfoProvider implementation start
    @Override
    public LatLng getLocation(){
        return mLocation;
    }

    @Override
    public String getLocationsMode() {
        return locationsMode;
    }

    @Override
    public void finishActivityWithAllSetAlert() {
        // The pop to the main fragment happens only when the redirect flag was passed, and the map
        // fragment is told about the pop before it happens.
        TPMainActivity act = (TPMainActivity) getActivity();
        if (!this.needRedirectToHomePage)
            return;
        if (act != null) {
            if (mapFragment != null)
                mapFragment.parentWasPoppedFromNavigationController();
            act.popToMainFragment(true);
        }
    }
    ////////////TPStoreLocatorDetailsAdapter.LocationInfoProvider implementation end

    @Override
    public void onDestroy() {
        // No fix may reach this fragment after it is gone.
        Activity activity = getActivity();
        if (activity != null)
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
        // Clears the map fragment's current store id after the fragment has been torn down.
        if (mapFragment != null)
            mapFragment.resetCurrentStoreId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reselects the current store's row after a configuration change; each matching index
        // posts its own selection update.
        if (!currentStoreId.isEmpty()){
            int size = TPStoreSearchResult.allStoreSearchResults().size();
            for (int i = 0; i < size; ++i){
                if (TPStoreSearchResult.allStoreSearchResults().get(i).storeId().equals(currentStoreId)) {
                    listFragment.updateSelection(i);
                }
            }
        }
    }

    /**
     * get the gps location, used for figure out the current location.
     */
    private void getGPS() {
        // Walks the enabled providers from last to first, registering the listener on each one
        // visited, and stops at the first with a last known location. With [passive, gps,
        // network], network is checked first, and if it has a fix only network gets the listener.
        // If no provider has a fix, all get the listener and mLocation waits for the first update.
        TPMainActivity tempParent = (TPMainActivity) getActivity();
        if (tempParent != null) {
            LocationManager locationManager = (LocationManager) tempParent.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                Location bestLocation = null;
                for (int i = providers.size() - 1; i >= 0; i--) {
                    bestLocation = locationManager.getLastKnownLocation(providers.get(i));
                    locationManager.requestLocationUpdates(providers.get(i), 0, 0, locationListener);
                    if (bestLocation != null)
                        break;
                }
                if (bestLocation != null)
                    mLocation = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
            }
        }
    }
    /**
     * TPPharmacyListAdapter.OnMoreBtnClick implementation
     */
    @Override
    public void onMoreBtnCLick(int itemPosition) {
        // -1 means no row; the position indexes the shared result list, so list order must match
        // the rows. The tap then updates the id, title, markers and adapter in that order.
        if (itemPosition != -1) {
            TPStoreSearchResult result = TPStoreSearchResult.allStoreSearchResults().get(itemPosition);
            currentStoreId = result.storeId();
            setTitleForStore();// Set the proper title
            mapFragment.updateStoreMarkers(itemPosition);
            listAdapter.setSearchResult(result);
        }
    }

    /**
     * Plain row clicks do nothing in this fragment.
     */
    @Override
    public void onListItemClick(int itemPosition) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a cancelled navigation result, an empty allowed-providers setting pauses the calling
        // thread for 2000 ms and then shows a location alert. Otherwise, the listener is
        // registered on every enabled provider to get a new fix.
        if (requestCode == NAVIGATION && resultCode == Activity.RESULT_CANCELED) {
            Activity activity = getActivity();
            if (activity == null)
                return;
            String provider = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider.length() == 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FMSAlertController alertController =
                        new FMSAlertController(activity,
                                getString(R.string.location_dialog_location_detector),
                                getString(R.string.location_dialog_location_not_select),
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.addAction(new FMSAlertAction(android.R.string.ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null /* ignore */));
                alertController.show();
            } else {
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    List<String> providers = locationManager.getProviders(true);
                    for (int i = providers.size() - 1; i >= 0; i--) {
                        locationManager.requestLocationUpdates(providers.get(i), 0, 0, locationListener);
                    }
                }
            }
        }
    }
}
