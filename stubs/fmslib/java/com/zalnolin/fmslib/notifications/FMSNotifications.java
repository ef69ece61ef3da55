/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): the
 * notifications list from the server and its read state.
 */
package com.zalnolin.fmslib.notifications;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The notifications that FMSApplication.getNotificationsListURL() lists, as JSON:
 * {"notifications": [{"identifier", "title", "body", "date"}]} (date: an FMSDate string).
 * The last fetched list is kept in the caches folder; read state is kept in preferences.
 */
public final class FMSNotifications {

    private static final String kPreferences = "fms_notifications";
    private static final String kReadKeyBase = "read_";
    /** Time (ms) of the last "mark all as read": notifications dated up to it count as read. */
    private static final String kAllReadUntilKey = "all_read_until";
    private static final String kCacheFileName = "fms_notifications.json";

    private FMSNotifications() {
    }

    /**
     * One notification of the list.
     */
    public static class FMSNotification {
        public final String identifier;
        public final String title;
        public final String body;
        /** Null when the list gives no date. */
        public final Date date;

        public FMSNotification(String identifier, String title, String body, Date date) {
            this.identifier = identifier;
            this.title = title;
            this.body = body;
            this.date = date;
        }
    }

    /**
     * The outcome of {@link #fetchNotifications}, on the main thread.
     */
    public interface FMSNotificationsListener {
        /** The fetched list, newest first. */
        void notificationsFetched(List<FMSNotification> notifications);

        void notificationsFetchFailed(String errorMessage);
    }

    private static File cacheFile() {
        return new File(FMSFile.pathForCaches(), kCacheFileName);
    }

    /**
     * Fetches the list from the server (GET), keeps it and reports it to the listener.
     */
    public static void fetchNotifications(final FMSNotificationsListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        String url = FMSApplication.getInstance().getNotificationsListURL();
        if (url == null || url.isEmpty()) {
            mainHandler.post(() -> listener.notificationsFetchFailed("No notifications list"));
            return;
        }
        if (!FMSUtils.isOnline()) {
            mainHandler.post(() -> listener.notificationsFetchFailed("No network connection"));
            return;
        }
        Request request = new Request.Builder().url(url).header("Accept", "application/json").get().build();
        new OkhttpClientServerFactory().sendRequest(request, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream inputStream) {
                String json = FMSUtils.stringFromInputStream(inputStream);
                try {
                    final List<FMSNotification> notifications = parse(json);
                    FMSFile.saveStringToFile(cacheFile(), json);
                    mainHandler.post(() -> listener.notificationsFetched(notifications));
                } catch (JSONException e) {
                    mainHandler.post(() -> listener.notificationsFetchFailed(e.getMessage()));
                }
            }

            @Override
            public void onResponseReceivedError(String errorMessage) {
                mainHandler.post(() -> listener.notificationsFetchFailed(errorMessage));
            }
        });
    }

    /**
     * The last fetched list, newest first; empty when none was fetched.
     */
    public static List<FMSNotification> notifications() {
        File cache = cacheFile();
        if (!cache.exists()) {
            return new ArrayList<>();
        }
        try {
            return parse(FMSFile.stringFromFile(cache));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    private static List<FMSNotification> parse(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("notifications");
        List<FMSNotification> notifications = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            notifications.add(new FMSNotification(
                    item.getString("identifier"),
                    item.optString("title", ""),
                    item.optString("body", ""),
                    FMSDate.dateFromString(item.optString("date", null))));
        }
        // Newest first; undated ones last.
        Collections.sort(notifications, (a, b) -> {
            if (a.date == null || b.date == null) {
                return a.date == null ? (b.date == null ? 0 : 1) : -1;
            }
            return b.date.compareTo(a.date);
        });
        return notifications;
    }

    /**
     * True when the notification was marked read, alone or by a "mark all as read" made after its
     * date.
     */
    public static boolean isRead(FMSNotification notification) {
        if (FMSPreferences.preferenceBoolean(kPreferences, kReadKeyBase + notification.identifier)) {
            return true;
        }
        return notification.date != null
                && notification.date.getTime() <= FMSPreferences.preferenceLong(kPreferences, kAllReadUntilKey);
    }

    public static void setNotificationAsRead(FMSNotification notification) {
        FMSPreferences.setPreferenceBoolean(kPreferences, kReadKeyBase + notification.identifier, true);
    }

    /**
     * Marks every notification of the last fetched list read, and every one dated up to now.
     */
    public static void setAllNotificationsAsRead() {
        for (FMSNotification notification : notifications()) {
            setNotificationAsRead(notification);
        }
        FMSPreferences.setPreferenceLong(kPreferences, kAllReadUntilKey, System.currentTimeMillis());
    }

    /**
     * Unread notifications in the last fetched list.
     */
    public static int unreadNotificationsCount() {
        int count = 0;
        for (FMSNotification notification : notifications()) {
            if (!isRead(notification)) {
                count++;
            }
        }
        return count;
    }
}
