/*
 * Gathers the device values that the login and register bodies carry. generateDeviceHash digests
 * fixed identifiers, getDeviceName and getDeviceType give plain strings, and getDeviceInfo returns
 * a new DeviceInfo whose fields Gson writes. Every value is read from Build or the secure settings
 * at call time; nothing is kept between calls.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies this device to the backend: a hash that stays the same across calls and launches,
 * plus a readable name, a type and details sent as device_info.
 */
public class DeviceUtils {

    /**
     * SHA-256 of ANDROID_ID and fixed Build fields, as 64 lowercase hex characters. The inputs do
     * not change while the app stays installed, so every call gives the same hash.
     */
    public static String generateDeviceHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fields are joined with "|", as in
        // "<id>|<manufacturer>|<model>|<brand>|<device>|<hardware>". A null ANDROID_ID becomes the
        // text "null" through string concatenation, so a hash is still produced.
        String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BRAND
                + "|" + Build.DEVICE + "|" + Build.HARDWARE;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Formatter prints a negative byte as its unsigned value, for example -1 as "ff",
                // so each of the 32 bytes gives exactly two characters.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Android runtime provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceType() {
        return "android";
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    /**
     * Serialized by Gson as the device_info object of login and register requests.
     */
    public static class DeviceInfo {
        @SerializedName("manufacturer")
        private final String manufacturer = Build.MANUFACTURER;

        @SerializedName("model")
        private final String model = Build.MODEL;

        @SerializedName("brand")
        private final String brand = Build.BRAND;

        @SerializedName("os_version")
        private final String osVersion = Build.VERSION.RELEASE;

        @SerializedName("sdk_int")
        private final int sdkInt = Build.VERSION.SDK_INT;
    }
}
