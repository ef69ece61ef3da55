/*
 * Opens the store locator and loads the store list that the locator relies on. While
 * createItemByType builds the item, fillSpecificKeys reads the asset id of a JSON store file and
 * starts getLocationData. That method parses the file at once if it is already on disk, and
 * otherwise downloads it and parses it on completion. initLocationsModel then adds each parsed
 * store to the library's store collection, keyed by its identifier. A click only opens the locator
 * and does not wait for this loading.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPLocationsSearchItem extends TPActionBarItem implements View.OnClickListener {

    /**
     * The same string is the key for the asset id in the item's JSON, the asset's name and the
     * prefix of log messages.
     */
    public static final String kLocationData = "location-data";
    private String locationAssetID;
    private TPAsset locationData;

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_locations;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_locations;
    }

    /**
     * Does nothing unless the key is present and not JSON null. The size comes from mediaSize
     * under the asset id, and optLong gives 0 when it is missing, so {"location-data":"abc"} with
     * mediaSize {"abc":2048} builds the asset with size 2048. Any exception is only logged and
     * leaves the item without store data.
     */
    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
        try {
            if (dict.has(kLocationData) && !dict.isNull(kLocationData)) {
                // createItemByType has already set the library. This check covers direct calls.
                if (this.library == null) {
                    this.library = library;
                }
                String assetId = dict.getString(kLocationData);
                locationAssetID = assetId;
                long size = mediaSize.optLong(assetId);
                locationData = TPAsset.assetWithName(kLocationData, kLocationData, assetId, size, library);
                getLocationData(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInitiated);
            }
        } catch (Exception ex) {
            FMSLog.d(kLocationData + " " + ex.getMessage());
        }
    }

    public String getLocationAssetID() {
        return locationAssetID;
    }

    /**
     * If locationData is null, it is looked up by name and id, and a null result or a null local
     * path ends the load quietly. An asset already on disk is parsed at once on the calling
     * thread. Otherwise the download's completion callback checks again that the asset is on disk
     * before parsing, and download errors are only logged.
     */
    private void getLocationData(FMSDownloadManager.FMSDownloadPriority priority) {
        if (locationData == null) {
            locationData = TPAsset.assetWithName(kLocationData, locationAssetID);
        }
        if (locationData == null) {
            return;
        }
        // This path is taken before the download starts, and the completion callback reads the
        // file from the same path.
        String path = locationData.localURL().getPath();
        if (path == null) {
            return;
        }
        if (TPAsset.isDownloaded(locationData)) {
            String filevalue = FMSFile.stringFromFile(new File(path));
            initLocationsModel(filevalue);
        } else {
            locationData.downloadAsset(priority, null, () -> {
                if (TPAsset.isDownloaded(locationData)) {
                    String filevalue = FMSFile.stringFromFile(new File(path));
                    initLocationsModel(filevalue);
                }
            }, errorMessage -> FMSLog.d(kLocationData + " " + errorMessage.getMessage()));
        }
    }

    /**
     * Opens the locator whether or not the store list has finished loading.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        if (c instanceof TPMainActivity) {
            TPInitialStoreLocatorFragment fragment = new TPInitialStoreLocatorFragment();
            Bundle bundle = new Bundle();
            bundle.putString("libraryIdentifier", library.getLibraryIdentifier());
            fragment.setArguments(bundle);
            ((TPMainActivity)c).showNextFragment(fragment);
        }
    }

    /**
     * Expects a top-level JSON array of store objects. If an element cannot be read, the loop
     * stops there and the stores already added stay in the collection.
     */
    private void initLocationsModel(String fileValue) {
        try {
            JSONArray jsonArray = new JSONArray(fileValue);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TPStoreInformation storeInformation = new TPStoreInformation(jsonObject);
                library.allStores().put(storeInformation.getIdentifier(), storeInformation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String itemType() {
        return LOCATION_SEARCH_TYPE;
    }
}
