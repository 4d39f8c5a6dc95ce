package com.taldelio.app.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.net.IpPrefix;

import com.taldelio.app.vpn.TaldeLioService;

import java.net.InetAddress;

/**
 * Helper for platform APIs that require newer Android versions.
 */
public final class PlatformApiHelper {

    /**
     * Create notification channel (requires API 26+)
     */
    @SuppressWarnings("NewApi")
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        // The NewApi suppression only silences lint; on older Android releases this fails at
        // runtime, so callers must check the SDK level first.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Create IpPrefix (requires API 33+)
     */
    @SuppressWarnings("NewApi")
    public static IpPrefix createIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    /**
     * Start foreground service with type (requires API 29+)
     */
    @SuppressWarnings("NewApi")
    public static void startForeground(TaldeLioService service, int id,
                                       android.app.Notification notification, int type) {
        // The type must be one of the foreground service types declared for the service in the
        // manifest.
        service.startForeground(id, notification, type);
    }
}
