/*
 * Builds and posts the app's general notifications on one shared channel. Each kind uses its own
 * fixed ID, so posting a kind again replaces the earlier notification of that kind. Every show
 * method also logs an Analytics event. The constructor creates the channel first, because on
 * Android O and later notifications posted to a missing channel are not shown. Tapping any of
 * these notifications opens MainActivity. createVpnServiceNotification also returns the built
 * notification to its caller.
 */
package com.taldelio.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.utils.Analytics;

public class NotificationService {
    private static final String CHANNEL_ID = "TaldeLio_Channel";
    /**
     * IDs 1, 2 and 3 are distinct, so the status, update and subscription notifications can be on
     * screen together.
     */
    private static final int NOTIFICATION_VPN_STATUS = 1;
    private static final int NOTIFICATION_UPDATE = 2;
    private static final int NOTIFICATION_SUBSCRIPTION = 3;

    private final Context context;
    private final NotificationManager notificationManager;
    private final Analytics analytics;

    public NotificationService(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.analytics = Analytics.getInstance(context);
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older releases the channel ID passed to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TaldeLio Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Notifications for TaldeLio service");
            notificationManager.createNotificationChannel(channel);
        }
    }

    public Notification createVpnServiceNotification(String status, boolean isConnected) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and an equal intent are reused in each method, so
        // PendingIntent.getActivity returns the same PendingIntent for all three. FLAG_IMMUTABLE
        // stops receivers from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("TaldeLio")
                .setContentText(status)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Use the connected icon if connected
        if (isConnected) {
            // The builder keeps the last small icon set, so this overrides ic_notification when
            // the connection is up.
            builder.setSmallIcon(R.drawable.ic_notification_connected);
        }

        Notification notification = builder.build();
        // Posting under ID 1 replaces any earlier status notification instead of stacking a new
        // one.
        notificationManager.notify(NOTIFICATION_VPN_STATUS, notification);
        
        // Log notification event
        Bundle params = new Bundle();
        params.putString("status", status);
        params.putBoolean("connected", isConnected);
        // Both the status text and the connected flag are logged with the event.
        analytics.logEvent("vpn_notification_shown", params);
        
        return notification;
    }

    public void showUpdateNotification(String version) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_update)
                .setContentTitle("Update Available")
                .setContentText("A new version " + version + " is available")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        notificationManager.notify(NOTIFICATION_UPDATE, notification);
        
        // Log update notification
        Bundle params = new Bundle();
        params.putString("version", version);
        analytics.logEvent("update_notification_shown", params);
    }

    public void showSubscriptionExpiredNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_warning)
                .setContentTitle("Subscription Expired")
                .setContentText("Your subscription has expired. Please renew to continue using the service.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        notificationManager.notify(NOTIFICATION_SUBSCRIPTION, notification);
        
        // Log subscription expired notification
        Bundle params = new Bundle();
        // The bundle is empty, so this event carries only its name.
        analytics.logEvent("subscription_expired_notification_shown", params);
    }

    public void cancelNotification(int notificationId) {
        // Callers must pass the ID used when posting: 1 for status, 2 for update, 3 for
        // subscription.
        notificationManager.cancel(notificationId);
    }
}
