package com.zalnolin.touchpoint.controls;

/**
 * Receives the state of a library's data from DocumentFactory: loading started, data ready, data
 * changed, features changed, or an error.
 */
public interface OnDataChangedListener {

    /**
     * Loading of the library data has started.
     *
     * @param isLoadingFromCache true when the data comes from the cached index
     */
    void startInitData(boolean isLoadingFromCache);

    /**
     * Loading failed.
     *
     * @param error the message to show
     */
    void onErorr(String error);

    /**
     * The library data is ready and the documents list should be built.
     */
    void showDocumentsList();

    /**
     * The library data may have changed and the documents list should be refreshed.
     */
    void updateDocumentsList();

    /**
     * The library features (banner and other static features) should be refreshed.
     */
    void updateFeatures();
}
