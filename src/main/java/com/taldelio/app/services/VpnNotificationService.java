/*
 * Builds the ongoing VPN-connected notification on its own low-importance channel. Tapping it
 * opens MainActivity, and a "Disconnect" action starts TaldeLioService with the
 * "com.taldelio.app.DISCONNECT" action. updateNotification rebuilds and reposts the notification
 * under the fixed NOTIFICATION_ID, replacing the previous one; removeNotification cancels it.
 */
package com.taldelio.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.vpn.TaldeLioService;

public class VpnNotificationService {
    private static final String CHANNEL_ID = "vpn_service_channel";
    /**
     * Public so other code can post or cancel under the same ID.
     */
    public static final int NOTIFICATION_ID = 1;
    
    private final Context context;
    private final NotificationManager notificationManager;

    public VpnNotificationService(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("VPN connection status notifications");
            notificationManager.createNotificationChannel(channel);
        }
    }

    public Notification buildNotification(String title, String serverName) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        // The content text is always "Connected to " plus serverName; a null name becomes
        // "Connected to null" through string concatenation.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("TaldeLio")
            .setContentText("Connected to " + serverName)
            .setSmallIcon(R.drawable.ic_vpn)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_disconnect, "Disconnect", createActionIntent("com.taldelio.app.DISCONNECT"))
            .build();
    }

    /**
     * The action string takes part in intent matching, so each distinct action gets its own
     * PendingIntent even though the request code is always 0.
     */
    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(context, TaldeLioService.class);
        intent.setAction(action);
        // getService delivers the action through onStartCommand of the target service, not through
        // a broadcast.
        return PendingIntent.getService(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );
    }

    public void updateNotification(String title, String serverName) {
        // A fresh notification is built on every call, so the text always reflects the latest
        // serverName.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(title, serverName));
    }

    public void removeNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
