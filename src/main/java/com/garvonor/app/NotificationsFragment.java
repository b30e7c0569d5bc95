/*
 * The host activity is taken as a PostOpenListener in onAttach. onCreateView builds the panel,
 * wires taps and starts NotificationsLoadTask, which fills the notifications field and then calls
 * showNotifications to attach the adapter. The adapter and the tap handler both index that same
 * field, so row positions and notifications always line up.
 */
package com.garvonor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvonor.data.model.Notifications;
import com.garvonor.inter.R;

import java.util.List;

/**
 * Panel listing the backend's notifications. A tap opens the notification's post when it has a
 * url, or its match when its object is a match.
 */
public class NotificationsFragment extends SlidingPanelFragment {

    ListView notificationsList;
    View loadingView;
    /**
     * Shared with NotificationsLoadTask, which sets it, and NotificationsAdapter, which reads it;
     * it stays null until a load stores a list.
     */
    List<Notifications.Notification> notifications;
    private PostOpenListener postOpenListener;

    public NotificationsFragment() {
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host does not implement PostOpenListener.
        postOpenListener = (PostOpenListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.notifications_fragment, "Notifications");

        notificationsList = (ListView) getPanelView().findViewById(R.id.notifications_list);
        loadingView = getPanelView().findViewById(R.id.notifications_progress);
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps can only happen once showNotifications has attached the adapter, and by
                // then the task has set the list.
                openNotification(notifications.get(position));
            }
        });

        // loadingView is looked up first because the task's onPreExecute makes it visible.
        new NotificationsLoadTask(this).execute();

        return getPanelView();
    }

    void showNotifications() {
        // The empty view is set along with the adapter, so a failed or empty load shows it instead
        // of a blank list.
        notificationsList.setEmptyView(getPanelView().findViewById(R.id.notifications_empty));
        notificationsList.setAdapter(new NotificationsAdapter(this));
    }

    private void openNotification(Notifications.Notification notification) {
        // A URL takes precedence: a match notification that has a URL opens the post. A
        // notification with neither a URL nor the type "match" (case ignored) does nothing.
        if (notification.getUrl() != null) {
            postOpenListener.openPost(notification.getUrl(), notification.getPostId(), notification.getMsg());
        } else if ("match".equalsIgnoreCase(notification.getObjType())) {
            ((MainActivity) getHostActivity()).openMatch(new String[]{notification.getObjId()}, false);
        }
    }
}
