/*
 * A VpnService that starts a VPNConnection from the "config" string extra of each start intent,
 * replacing any existing connection. It acts as its own StateListener. Each state change reposts a
 * low-importance notification through startForeground, and an error shows the error text and then
 * stops the service. onDestroy disconnects whatever connection is open.
 */
package com.taldelio.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.vpn.VPNConnection;

public class VPNService extends VpnService implements VPNConnection.StateListener {
    private static final String TAG = "VPNService";
    private static final String CHANNEL_ID = "vpn_channel";
    private static final int NOTIFICATION_ID = 1;

    private VPNConnection vpnConnection;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a config, including the null intent sent on a sticky restart, leave the
        // current connection as it is.
        if (intent != null && intent.getStringExtra("config") != null) {
            String config = intent.getStringExtra("config");
            startVPN(config);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vpnConnection != null) {
            vpnConnection.disconnect();
        }
    }

    private void startVPN(String config) {
        // The old connection is disconnected before it is replaced, so at most one VPNConnection
        // is held at a time.
        if (vpnConnection != null) {
            vpnConnection.disconnect();
        }

        // The service itself is passed for all three constructor arguments.
        vpnConnection = new VPNConnection(this, this, this);
        vpnConnection.connect(config);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("VPN connection status");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void updateNotification(String status) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("TaldeLio")
                .setContentText(status)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        // The first state callback makes the service foreground. Later calls with the same ID
        // replace the notification text in place.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onStateChange(String state, long bytesIn, long bytesOut) {
        Log.d(TAG, "VPN State: " + state + ", Bytes In: " + bytesIn + ", Bytes Out: " + bytesOut);
        // Only the state string reaches the notification; the byte counts are only logged.
        updateNotification(state);
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "VPN Error: " + error);
        updateNotification("Error: " + error);
        // stopSelf leads to onDestroy, which disconnects the connection.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // VpnService's onBind returns the system binder only for an intent whose action is
        // VpnService.SERVICE_INTERFACE.
        return super.onBind(intent);
    }
}
