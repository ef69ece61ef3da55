package com.zalnolin.touchpoint.model;

import android.net.Uri;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSRunnableExceptionHandler;

import java.io.File;

/**
 * A file named by the library index (thumbnail, sponsor, banner, document content...). It is
 * fetched from the library's asset-base-url + file name and kept under the library's document
 * location with the same file name. Assets sort by file name, then by name.
 */
public class TPAsset implements Comparable<TPAsset> {

    private String name;
    private String type;
    private String file;
    private long size;
    private TPLibrary library;

    private TPAsset() {
    }

    /**
     * Returns the library's asset with this name and file, or a new one that is added to the
     * library. type and size are updated either way.
     */
    public static TPAsset assetWithName(String name, String type, String file, long size, TPLibrary library) {
        TPAsset asset = findAsset(name, file, library);
        if (asset == null) {
            asset = new TPAsset();
            asset.name = name;
            asset.file = file;
            asset.library = library;
            library.addAsset(asset);
        }

        asset.type = type;
        asset.size = size;

        return asset;
    }

    /**
     * Looks for an asset with this name and file in the registered libraries; null when none has
     * been built yet.
     */
    public static TPAsset assetWithName(String name, String file) {
        for (TPLibrary library : TPLibraryManager.getInstance().libraries()) {
            TPAsset asset = findAsset(name, file, library);
            if (asset != null) {
                return asset;
            }
        }
        return null;
    }

    /**
     * The library's asset with this name and file, or null.
     */
    private static TPAsset findAsset(String name, String file, TPLibrary library) {
        for (TPAsset asset : library.assets()) {
            if (asset.name.equals(name) && asset.file.equals(file)) {
                return asset;
            }
        }
        return null;
    }

    /**
     * True when the asset's local file is there. FMSDownloadManager only puts a file in place
     * once it is complete. A null asset is not downloaded.
     */
    public static boolean isDownloaded(TPAsset asset) {
        if (asset == null) {
            return false;
        }
        String path = asset.localURL().getPath();
        return path != null && new File(path).isFile();
    }

    /** Role of the asset in its node or feature, e.g. "thumbnail", "content", "banner-p". */
    public String name() { return name; }

    /** Kind of file, e.g. "image" or the document type. */
    public String type() { return type; }

    /** File name relative to asset-base-url and to the document location. */
    public String file() { return file; }

    /** Expected size in bytes, from the index's asset-sizes (0 when not listed). */
    public long size() { return size; }

    public TPLibrary library() { return library; }

    /**
     * Where the file is served: asset-base-url followed by the file name.
     */
    public Uri remoteURL() {
        return Uri.parse(library.assetBaseURL().toString() + file);
    }

    /**
     * Where the file is kept: the file name inside the library's document location.
     */
    public Uri localURL() {
        return Uri.fromFile(new File(library.documentLocation().getPath(), file));
    }

    /**
     * Fetches the file to localURL() through FMSDownloadManager. When the file is already there,
     * onDone runs at once. Otherwise onDone runs on the main thread when the download ends,
     * also after a failure (after onError has received the exception), so callers check
     * isDownloaded again. sender is the object that asks for the download; it is not used.
     */
    public void downloadAsset(FMSDownloadManager.FMSDownloadPriority priority, Object sender, Runnable onDone, FMSRunnableExceptionHandler onError) {
        if (isDownloaded(this)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        FMSDownloadManager.download(remoteURL().toString(), new File(localURL().getPath()), priority, onDone, exception -> {
            if (onError != null) {
                onError.run(exception);
            }
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    //-------------------------------------------------------------------------
    // Comparable

    @Override
    public int compareTo(TPAsset another) {
        int result = file.compareTo(another.file);
        if (result == 0) {
            result = name.compareTo(another.name);
        }
        return result;
    }
}
