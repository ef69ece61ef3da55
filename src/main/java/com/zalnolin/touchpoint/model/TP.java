/*
 * Static helpers shared across the app. They cover device classification, colour and URL checks,
 * building the content server URL from string resources, the build flavour, screen size and
 * density, file locations for terms-of-service and shareable copies, and one process-wide logout
 * delegate. Almost every method reads the FMSApplication singleton, so the application instance
 * must exist before they are called. getAboutUrl, getServerUrlString and getServerUrl all resolve
 * through getServerUrlForLibraryIdentifier. The device class is computed once and then cached in a
 * static field.
 */
package com.zalnolin.touchpoint.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;

import java.io.File;

public class TP {

    public static final String kVersionOfLastTermsOfService = "versionOfLastTermsOfService";

    // ================================================================================================================
    // TYPES
    // ================================================================================================================
    public interface TPLogoutInterface {
        /**
         * The only callback of the delegate held in logoutDelegate; TP stores it but does not
         * invoke it itself.
         */
        void logout();
    }

    /**
     * DeviceClassUnknown doubles as the "not yet computed" marker for the cached deviceClass
     * field.
     */
    public static enum DeviceClass {DeviceClassPhone, DeviceClassTablet, DeviceClassUnknown;};

    // ================================================================================================================
    // INSTANCE VARIABLES
    // ================================================================================================================
    static private DeviceClass deviceClass = DeviceClass.DeviceClassUnknown;

    // ================================================================================================================
    // PUBLIC STATIC METHODS
    // ================================================================================================================

    /** Returns the product name */
    public static String product() {
        return FMSApplication.getInstance().getResources().getString(R.string.Brand_Name);
    }
    public static String deviceIdentifier() { return FMSDevice.getSubscriptionId(); }

    public static DeviceClass deviceClass() {
        // Computed only on the first call; later calls return the cached value, so a later
        // configuration change does not alter the result.
        if (deviceClass == DeviceClass.DeviceClassUnknown) {
            // The mask keeps only the size bits; LARGE or XLARGE gives Tablet, while SMALL, NORMAL
            // or UNDEFINED fall through to Phone.
            int screenLayout = FMSApplication.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                // large or xlarge
                deviceClass = DeviceClass.DeviceClassTablet;
            else {
                deviceClass = DeviceClass.DeviceClassPhone;
            }
        }
        return deviceClass;
    }
    /**
     * Logical density factor, where 1.0 is the baseline; for example 2.0 or 2.625 on denser
     * screens.
     */
    public static float screenDensity() { return FMSApplication.getInstance().getResources().getDisplayMetrics().density; }

    /**
     * Both languages are fixed to "en"; userLanguage becomes a path segment of the server URL.
     */
    public static String interfaceLanguage() { return "en"; }
    public static String userLanguage() { return "en"; }

    public static int parseColor(String color) {
        // Converts the "0x" form to the "#" form Color.parseColor expects, e.g. "0xFF336699"
        // becomes "#FF336699"; color must be non-null because startsWith runs before the try.
        if (color.startsWith("0x"))
            color = color.replace("0x", "#");
        try {
            return Color.parseColor(color);
        }
        catch (Exception e) {
            // Any unparsable string yields 0, which is fully transparent black rather than an
            // error.
            return 0;
        }
    }

    /**
     * Accepts only the file, http, https and about schemes; comparisons are case-sensitive, and a
     * relative Uri with no scheme returns false.
     */
    public static boolean isURLDisplayableInWebview(Uri url) {
        String scheme = url.getScheme();
        if (scheme == null) return false;
        if (scheme.equals("file")) return true;
        if (scheme.equals("http")) return true;
        if (scheme.equals("https")) return true;
        if (scheme.equals("about")) return true;

        return false;
    }

    public static boolean canOpenURL(Uri uri) {
        boolean ret = false;
        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
        linkIntent.setData(uri);
        // True when at least one installed activity resolves an ACTION_VIEW intent for this uri.
        if (FMSApplication.getInstance().getPackageManager().queryIntentActivities(linkIntent, 0).size() > 0)
            ret = true;
        return ret;
    }

    public static Uri getServerUrlForLibraryIdentifier(String identifier) {
        Context context = FMSApplication.getInstance();
        Uri serverUri;
        // The "qa" flavour selects the QA host; every other flavour uses the production host.
        if (FMSApplication.getInstance().getApplicationFLAVOR().equals("qa")) {
            serverUri = Uri.parse(context.getString(R.string.server_host_qa));
        } else {
            serverUri = Uri.parse(context.getString(R.string.server_host));
        }
        // Builds host/mobldocs/identifier/protocol/language/device/density; e.g. a tablet at
        // density 2.0 gives ".../mobldocs/<id>/<protocol>/en/tablet/2". appendPath encodes each
        // segment.
        Uri.Builder builder = serverUri.buildUpon();
        builder.appendPath("mobldocs");
        builder.appendPath(identifier);
        builder.appendPath(context.getString(R.string.protocol_version));
        builder.appendPath(userLanguage());
        if (deviceClass() == TP.DeviceClass.DeviceClassTablet)
            builder.appendPath("tablet");
        else
            builder.appendPath("phone");

        double screenDensity = TP.screenDensity();
        // Density buckets: above 2.0 gives "3", above 1.0 up to 2.0 gives "2", and 1.0 or below
        // gives "1"; so 1.5 and 2.0 both map to "2", while 2.625 maps to "3".
        if (screenDensity > 2.0f)
            builder.appendPath("3");
        else if (screenDensity > 1.0f)
            builder.appendPath("2");
        else
            builder.appendPath("1");

        return builder.build();
    }

    public static Uri getServerUrl() {
        FMSApplication context = FMSApplication.getInstance();
        String app_id = context.getAppId();
        return getServerUrlForLibraryIdentifier(app_id);
    }

    public static String getServerUrlString() {
        return getServerUrl().toString();
    }

    public static File fileForTermsOfServiceWithVersion(String version) {
        File storageDir = FMSFile.fileForDocuments();
        // Version "4" yields "terms-of-service-4.html" in the documents directory.
        String filename = "terms-of-service" + "-" + version + ".html";
        File termsOfServiceFile = new File(storageDir, filename);
        return termsOfServiceFile;
    }

    public static File fileForLatestTermsOfService() {
        File storageDir = FMSFile.fileForDocuments();
        // Fixed name "terms-of-service.latest.html", independent of any version.
        File termsOfServiceFile = new File(storageDir, "terms-of-service" + ".latest.html");
        return termsOfServiceFile;
    }

    @Deprecated
    public static String getAppId() {
        return FMSApplication.getInstance().getAppId();
    }

    public static TouchpointControl.DocumentSaveMethod getDocumentSaveMethod() {
        // Only the exact resource value "Bookmarks" selects Bookmarks; any other value selects
        // SavedCategory.
        if (FMSApplication.getInstance().getString(R.string.document_save_method).equals("Bookmarks"))
            return TouchpointControl.DocumentSaveMethod.Bookmarks;
        else
            return TouchpointControl.DocumentSaveMethod.SavedCategory;
    }

    public static String getAboutUrl() {
        String serverUrlString = getServerUrlString();
        // Appends a literal path, e.g. ".../mobldocs/<id>/.../2" becomes ".../2/library-details".
        return serverUrlString + "/library-details";
    }

    public static String getTermsUrl() {
        return FMSApplication.getInstance().getString(R.string.tp_terms_of_service_url);
    }

    public static String getPolicyUrl() {
        return FMSApplication.getInstance().getString(R.string.tp_privacy_policy_url);
    }

    /**
     * The asset is matched by suffix against MIME subtypes, e.g. "application/pdf" ends with
     * "/pdf" and returns true; the leading slash stops "xpdf" from matching, and matching is
     * case-sensitive.
     */
    public static boolean linkCanBeOpenedByGoogleDocs(String asset) {
        String extensions[] = {
                "/pdf", "/msword", "/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "/vnd.openxmlformats-officedocument.wordprocessingml.template", "/vnd.ms-excel",
                "/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "/vnd.openxmlformats-officedocument.spreadsheetml.template",
                "/vnd.ms-powerpoint",
                "/vnd.openxmlformats-officedocument.presentationml.presentation",
                "/vnd.openxmlformats-officedocument.presentationml.template",
                "/vnd.openxmlformats-officedocument.presentationml.slideshow",
                "/vnd.ms-access"
        };

        if (asset == null)
            return false;

        for (String extension : extensions) {
            if (asset.endsWith(extension))
                return true;
        }

        return false;
    }

    public static String getShareableDir() {
        return FMSFile.pathForCaches() + "/shareable";
    }

    public static String copyFileToShareableDir(String sourceFilename, String extension) {
        File sourceFile = new File(sourceFilename);
        // Failures are reported as an empty string, never null: both for a missing or non-regular
        // source here and for a failed copy below.
        if (!sourceFile.exists() || !sourceFile.isFile()) return "";

        File shareDir = new File(getShareableDir());
        if (shareDir.exists())
            shareDir.delete();
        // mkdirs creates the cache-relative directory and any missing parents before the copy.
        shareDir.mkdirs();
        String name = sourceFile.getName();
        if (extension != null) {
            if (!extension.isEmpty() && !extension.startsWith("."))
                extension = "." + extension;
            // The regex replaces only the final extension: "report.bin" with "pdf" becomes
            // "report.pdf", and with "" it becomes "report"; a name with no dot is left unchanged.
            name = name.replaceFirst("\\.[^.]+$", extension);
        }
        File destFile = new File(shareDir, name);
        try {
            FMSFile.copyFile(sourceFile, destFile);
            return destFile.getAbsolutePath();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Copies while keeping the source file's own name and extension.
     */
    public static String copyFileToShareableDir(String sourceFilename) {
        return copyFileToShareableDir(sourceFilename, null);
    }


    // ================================================================================================================
    // LOGOUT
    // ================================================================================================================
    private static TPLogoutInterface logoutDelegate;

    /**
     * One static delegate for the whole process; setLogoutDelegate replaces any previous one and
     * accepts null.
     */
    public static TPLogoutInterface getLogoutDelegate() {
        return logoutDelegate;
    }

    public static void setLogoutDelegate(TPLogoutInterface logoutDelegate) {
        TP.logoutDelegate = logoutDelegate;
    }

    // region Notification Helpers
    // ================================================================================================================
    // Notification Helpers
    // ================================================================================================================
    public static String getNotificationRegistrationUrlForStandaloneApp() {
        Context context = FMSApplication.getInstance();
        StringBuilder urlBuilder = new StringBuilder();
        // Chooses the host by build type "debug", whereas getServerUrlForLibraryIdentifier chooses
        // it by the "qa" flavour.
        if (BaseTargetInstance.getInstance().getBuildType().equals("debug"))
            urlBuilder.append(context.getString(R.string.notification_server_host_qa));
        else
            urlBuilder.append(context.getString(R.string.notification_server_host));
        // The host, app id and "/1" are concatenated with no separator added between host and id,
        // so the host resource must supply its own trailing separator.
        urlBuilder.append(context.getString(R.string.fms_appid));
        urlBuilder.append("/1");

        return urlBuilder.toString();
    }
    // endregion Notification Helpers

    public static boolean doesSupportNetupdate() { return true; }
}
