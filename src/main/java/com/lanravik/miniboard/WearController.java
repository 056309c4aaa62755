/*
 * Posts an ongoing, low-importance notification in connect() and removes it in disconnect(). Both
 * use one fixed id, so a repeated connect() replaces the notification instead of adding another.
 * Tapping it reopens HomeActivity with FLAG_ACTIVITY_SINGLE_TOP, which reuses an instance already
 * at the top of its task.
 */
package com.lanravik.miniboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * The board's link to a paired watch: an ongoing notification, which the system bridges to the
 * watch through its WearableExtender, while the board is started.
 */
public class WearController {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "board";

    private final HomeActivity mActivity;
    private final NotificationManager mManager;

    public WearController(HomeActivity activity) {
        mActivity = activity;
        mManager = activity.getSystemService(NotificationManager.class);
    }

    public void connect() {
        String name = mActivity.getString(R.string.app_name);
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every connect.
        mManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(mActivity, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new Notification.Builder(mActivity, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(name)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .extend(new Notification.WearableExtender())
                .build();
        // The same id is cancelled in disconnect(); a different id here would leave the
        // notification behind.
        mManager.notify(NOTIFICATION_ID, notification);
    }

    public void disconnect() {
        mManager.cancel(NOTIFICATION_ID);
    }
}
