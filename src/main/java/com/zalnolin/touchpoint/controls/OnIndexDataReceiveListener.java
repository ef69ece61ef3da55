package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.model.TPCategory;

import java.util.ArrayList;

/**
 * Receives the progress of a library index download: the categories of the index and the auth ids
 * available to the member.
 */
public interface OnIndexDataReceiveListener {

    /**
     * The auth id request has started.
     */
    void startGetAuthids();

    /**
     * The index request has started.
     */
    void startGetCategories();

    /**
     * The auth ids available to the member have arrived.
     *
     * @param ids the auth ids, possibly empty
     */
    void endGetAuthids(ArrayList<String> ids);

    /**
     * The index has been applied to the library.
     *
     * @param categories the library's categories
     */
    void endGetCategories(ArrayList<TPCategory> categories);

    /**
     * The downloaded data could not be parsed.
     */
    void errorOnDataParse(String error);

    /**
     * The data could not be downloaded.
     */
    void errorOnDataDownload(String error);
}
