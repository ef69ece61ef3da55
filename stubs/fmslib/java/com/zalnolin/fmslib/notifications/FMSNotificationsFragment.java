/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the
 * presented screen that lists the notifications.
 */
package com.zalnolin.fmslib.notifications;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.notifications.FMSNotifications.FMSNotification;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.text.DateFormat;
import java.util.List;

/**
 * Lists the notifications of FMSNotifications, newest first: the last fetched list at once, then
 * the list fetched from the server. Unread ones have a dot and a bold title; tapping one marks it
 * read. Argument "useTabletStyle" (boolean) keeps the list to a centred column of 600 dp at most.
 */
public class FMSNotificationsFragment extends FMSFragment {

    private NotificationsAdapter adapter;
    private TextView emptyView;
    private View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FMSNavigationBar navigationBar = view.findViewById(R.id.navigationBar);
        navigationBar.setTitle(getString(R.string.fms_notifications_title));
        navigationBar.setCloseButton(() -> dismiss(true, null));

        ListView listView = view.findViewById(R.id.fmsNotificationsList);
        emptyView = view.findViewById(R.id.fmsNotificationsEmpty);
        progressView = view.findViewById(R.id.fmsNotificationsProgress);
        Bundle args = getArguments();
        if (args != null && args.getBoolean("useTabletStyle", false)) {
            int maxWidth = (int) (600 * getResources().getDisplayMetrics().density);
            if (getResources().getDisplayMetrics().widthPixels > maxWidth) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listView.getLayoutParams();
                params.width = maxWidth;
                listView.setLayoutParams(params);
            }
        }

        adapter = new NotificationsAdapter(view.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, row, position, id) -> {
            FMSNotifications.setNotificationAsRead(adapter.getItem(position));
            adapter.notifyDataSetChanged();
        });

        showNotifications(FMSNotifications.notifications());
        progressView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(View.GONE);
        FMSNotifications.fetchNotifications(new FMSNotifications.FMSNotificationsListener() {
            @Override
            public void notificationsFetched(List<FMSNotification> notifications) {
                if (getView() != null) {
                    showNotifications(notifications);
                }
            }

            @Override
            public void notificationsFetchFailed(String errorMessage) {
                if (getView() != null) {
                    showNotifications(FMSNotifications.notifications());
                }
            }
        });
    }

    private void showNotifications(List<FMSNotification> notifications) {
        adapter.clear();
        adapter.addAll(notifications);
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class NotificationsAdapter extends ArrayAdapter<FMSNotification> {

        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        NotificationsAdapter(android.content.Context context) {
            super(context, R.layout.fms_notification_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.fms_notification_row, parent, false);
            FMSNotification notification = getItem(position);
            boolean read = FMSNotifications.isRead(notification);
            TextView title = row.findViewById(R.id.fmsNotificationTitle);
            TextView date = row.findViewById(R.id.fmsNotificationDate);
            TextView body = row.findViewById(R.id.fmsNotificationBody);
            row.findViewById(R.id.fmsNotificationUnread).setVisibility(read ? View.INVISIBLE : View.VISIBLE);
            title.setText(notification.title);
            title.setTypeface(read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            date.setText(notification.date != null ? dateFormat.format(notification.date) : "");
            date.setVisibility(notification.date != null ? View.VISIBLE : View.GONE);
            body.setText(notification.body);
            return row;
        }
    }
}
