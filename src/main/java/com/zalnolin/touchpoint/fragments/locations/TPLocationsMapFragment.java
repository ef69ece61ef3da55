/*
 * Shows store search results as markers on a Google map and reports taps on them to a listener by
 * list position. onCreateView calls refreshMap, which asks the child SupportMapFragment for the
 * map; onMapReady keeps it, draws the stores from TPStoreSearchResult.allStoreSearchResults() and
 * installs the click handlers. showStoreMarkers rebuilds listOfMapMarker with keys 0..n-1 in list
 * order, and updateStoreMarkers and the marker click handler depend on that numbering. Before the
 * map is ready, showStoreMarkers only records currentStoreId, which onMapReady uses later to
 * highlight that store. Once parentWasPoppedFromNavigationController is set, no markers are drawn
 * again.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.actionbar.locations.CustomMarker;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TPLocationsMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Request code passed to ActivityCompat.requestPermissions; the permission result callback
     * receives it back.
     */
    static final int REQUEST_CODE_LOCATION_PERMISSIONS = 100;
    /**
     * hasLocationPermissions needs every entry granted, so coarse alone is not enough.
     */
    private final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Reads the system LOCATION_MODE through the application context, so it works without a
     * fragment instance; a missing setting leaves the mode OFF and gives false.
     */
    static boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(FMSApplication.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Last id handed to showStoreMarkers, kept even when the map is not ready so onMapReady can
     * highlight that store; null means no selection.
     */
    private String currentStoreId = null;

    private View view;
    private GoogleMap mapView;
    private LinkedHashMap<Integer, CustomMarker> listOfMapMarker;
    private Context mContext;

    /**
     * Once true it is never reset here, and refreshMap, onMapReady and showStoreMarkers stop
     * before drawing anything.
     */
    private boolean parentWasPoppedFromNavigationController = false;
    void parentWasPoppedFromNavigationController() {
        this.parentWasPoppedFromNavigationController = true;
    }

    public View view() {
        return this.view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.view = inflater.inflate(R.layout.locations_map_layout, container, false);

        this.mContext = getActivity();

        // A fresh map of markers for each new view, since the previous map was dropped in
        // onDestroyView.
        this.listOfMapMarker = new LinkedHashMap<>();

        if (!this.parentWasPoppedFromNavigationController) {
            this.refreshMap();
        }

        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map went with the view; a new view asks for its own.
        this.mapView = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Kept before the popped check, so a later showStoreMarkers finds a map even though
        // nothing is drawn now.
        this.mapView = googleMap;

        if (this.parentWasPoppedFromNavigationController) {
            return;
        }

        if (this.mapView == null) {
            return;
        }

        ArrayList<TPStoreSearchResult> stores = TPStoreSearchResult.allStoreSearchResults();

        String currentStoreId = this.currentStoreId;

        // A null or empty id becomes "", which the marker loop compares with each storeId, so
        // normally no store is selected and the camera fits them all.
        this.showStoreMarkers(stores,currentStoreId != null && !currentStoreId.isEmpty() ? currentStoreId : "");

        // The map needs the location permission before it can show the my-location layer, so it is
        // enabled only when both permissions are held.
        if (this.hasLocationPermissions(getActivity())) {
            mapView.setMyLocationEnabled(true);
        }
        mapView.getUiSettings().setZoomControlsEnabled(true);

        // A tap on empty map sends -1, meaning no store is chosen.
        mapView.setOnMapClickListener(latLng -> {
            if (this.listenerOnMoreBtnClick != null) {
                this.listenerOnMoreBtnClick.onMoreBtnCLick(-1);
            }
        });

        // Matches the tapped marker by position against every stored marker and reports each key
        // that matches, so stores sharing coordinates all report; returning false keeps the map's
        // default centring and info window.
        mapView.setOnMarkerClickListener(marker -> {

            for (Integer position : listOfMapMarker.keySet()) {
                CustomMarker customMarker = listOfMapMarker.get(position);

                if (customMarker != null && marker.getPosition().equals(customMarker.marker.getPosition())) {

                    if (this.listenerOnMoreBtnClick != null) {
                        this.listenerOnMoreBtnClick.onMoreBtnCLick(position);
                    }
                }
            }

            return false;
        });

        // A null adapter keeps the map's default info window built from title and snippet.
        mapView.setInfoWindowAdapter(null);
    }

    /**
     * Asks for the map only while none is held; if the child map fragment is missing, no callback
     * comes and showStoreMarkers keeps drawing nothing.
     */
    private void refreshMap () {

        try {
            // A failure here is printed and ignored, and the map request still goes ahead.
            MapsInitializer.initialize(this.mContext);

        } catch(Exception e) {
            e.printStackTrace();
        }

        if (this.mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_view);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Relies on keys 0..n-1 set by showStoreMarkers; an index outside that range, such as -1,
     * shows every marker unselected.
     */
    void updateStoreMarkers(int selectedIndex) {

        for (int i = 0; i < listOfMapMarker.size(); i++) {
            CustomMarker customMarker = listOfMapMarker.get(i);

            if (customMarker != null) {

                if (i != selectedIndex) {
                    customMarker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon));

                } else {
                    customMarker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon_selected));
                }
            }
        }
    }

    /**
     * Passing "" clears the selection, so the camera fits all stores.
     */
    void showStoreMarkers(ArrayList<TPStoreSearchResult> stores) {
        this.showStoreMarkers(stores, "");
    }

    void resetCurrentStoreId() {
        this.currentStoreId = null;
    }

    /**
     * The id is stored first so it survives the early returns below.
     */
    void showStoreMarkers(ArrayList<TPStoreSearchResult> stores, String currentStoreId) {
        this.currentStoreId = currentStoreId;

        if (this.parentWasPoppedFromNavigationController) {
            return;
        }

        if (this.mapView != null) {
            // The markers of an earlier call go, so the keys match the given list only.
            mapView.clear();
            listOfMapMarker.clear();

            LatLng selectedLatLng = null;
            LatLngBounds.Builder builder = null;
            int index = 0;
            // Only used when a store matched, so the default 0 never picks a marker on its own.
            int selectedMarkerIndex = 0;

            // An empty list falls back to the position and zoom from the string resources.
            if (stores.size() > 0) {
                builder = new LatLngBounds.Builder();

                for (TPStoreSearchResult store : stores) {
                    LatLng location = store.location().latLng;
                    String title = store.name();
                    String snippet = store.address();
                    String phone = store.phone();
                    String storeID = store.storeId();

                    builder.include(location);

                    MarkerOptions marker = new MarkerOptions().position(location);
                    // For stores A, B, C and id "B", B gets the selected icon, selectedMarkerIndex
                    // becomes 1 and the camera later zooms to B; if several stores match, the last
                    // one wins.
                    if (!storeID.equals(currentStoreId)) {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon));

                    } else {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon_selected));
                        selectedLatLng = location;
                        selectedMarkerIndex = index;
                    }
                    marker.title(title);
                    marker.snippet(snippet);

                    final CustomMarker customMarker = new CustomMarker(mapView.addMarker(marker), phone, title, snippet, location, storeID);
                    // Keys run 0..n-1 in list order.
                    listOfMapMarker.put(index, customMarker);

                    index += 1;
                }

                // The lambda below can only capture effectively final locals, hence these copies.
                LatLng finalSelectedLatLng = selectedLatLng;
                int markerIndex = selectedMarkerIndex;

                LatLngBounds.Builder finalBuilder = builder;
                // Camera moves are queued on the view's message queue so they run after the
                // current pass; fitting bounds with padding needs the map to have a size.
                this.view.post(() -> {

                    if (finalSelectedLatLng == null) {
                        LatLngBounds bounds = finalBuilder.build();
                        // 100 pixels of padding keep edge markers off the map's border.
                        mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

                    } else {
                        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(finalSelectedLatLng, 15));
                        // Looked up when the runnable runs, so a rebuild in between can yield
                        // another marker or none, which the null check covers.
                        CustomMarker customMarker = listOfMapMarker.get(markerIndex);

                        if (customMarker != null) {
                            customMarker.showInfoWindow();
                        }
                    }
                });

            } else {

                showInitialMapLocation();
            }
        }
    }

    /**
     * The resources hold plain numbers as text; a value that does not parse throws
     * NumberFormatException.
     */
    private void showInitialMapLocation() {

        if (mapView == null) {
            return;
        }

        // mContext is the activity captured in onCreateView.
        double initLatitude = Double.parseDouble(mContext.getString(R.string.locations_initial_latitude));
        double initLongitude = Double.parseDouble(mContext.getString(R.string.locations_initial_longitude));
        float initZoom = Float.parseFloat(mContext.getString(R.string.locations_initial_zoom));

        LatLng latLng = new LatLng(initLatitude, initLongitude);
        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, initZoom));
    }

    /**
     * Asks for both permissions if either one is missing; the answer arrives asynchronously.
     */
    void requestLocationPermissions(Activity context) {
        boolean hasLocationPermissions = this.hasLocationPermissions(context);

        if (!hasLocationPermissions) {
            ActivityCompat.requestPermissions(context, this.locationPermissions, REQUEST_CODE_LOCATION_PERMISSIONS);
        }
    }

    boolean hasLocationPermissions(Context context) {

        // Below API 23 permissions are granted at install, and a null context is also treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null) {

            for (String permission : this.locationPermissions) {
                boolean canUseLocationServices = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

                if (!canUseLocationServices) {
                    return false;
                }
            }
        }

        return true;
    }

    // Listeners

    private TPPharmacyListAdapter.OnMoreBtnClick listenerOnMoreBtnClick;

    /**
     * The listener receives marker list positions, or -1 for a tap on empty map.
     */
    void setListenerOnMoreBtnClick(TPPharmacyListAdapter.OnMoreBtnClick listenerOnMoreBtnClick) {
        this.listenerOnMoreBtnClick = listenerOnMoreBtnClick;
    }
}
