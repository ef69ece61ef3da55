package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.view.View;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

import java.util.List;

/**
 * Toolbar item that opens the notifications. Its badge shows how many notifications are unread.
 */
public class TPNotificationsItem extends TPActionBarItem implements View.OnClickListener, TPActionBarItem.ItemWithBadge {

    private FMSBadge badge;

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_notifications;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_notifications;
    }

    /**
     * This item reads no extra keys from its JSON.
     */
    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
    }

    /**
     * Opens the notifications list and marks every notification as read, as the menu entry does.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        if (c instanceof TPMainActivity) {
            ((TPMainActivity) c).showNotificationsFragment();
            FMSNotifications.setAllNotificationsAsRead();
            showBadgeCount();
        }
    }

    @Override
    public String itemType() {
        return NOTIFICATION_TYPE;
    }

    /**
     * Fetches the notifications again, then shows the new unread count (after a failed fetch, the
     * count of the list fetched before).
     */
    @Override
    public void badgeValueChanged(Context context) {
        FMSNotifications.fetchNotifications(new FMSNotifications.FMSNotificationsListener() {
            @Override
            public void notificationsFetched(List<FMSNotifications.FMSNotification> notifications) {
                showBadgeCount();
            }

            @Override
            public void notificationsFetchFailed(String errorMessage) {
                showBadgeCount();
            }
        });
    }

    @Override
    public FMSBadge getBadge() {
        return badge;
    }

    /**
     * Unread notifications among those fetched last.
     */
    @Override
    public int getBadgeCount() {
        return FMSNotifications.unreadNotificationsCount();
    }

    /**
     * The badge to show the count on (null to show none); it shows the current count at once.
     */
    @Override
    public void setBadge(FMSBadge badge) {
        this.badge = badge;
        showBadgeCount();
    }

    private void showBadgeCount() {
        if (badge != null) {
            badge.setCount(getBadgeCount());
        }
    }
}
