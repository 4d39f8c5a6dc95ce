/*
 * Holds the parsed reply to a device-limit check: how many devices are counted against the
 * account, the maximum allowed, whether this device may connect, and the list of connected
 * devices. Derived helpers compute the free slots and whether the limit blocks the connection, and
 * the list and device getters return defaults in place of null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceLimitResponse {
    
    @SerializedName("device_id")
    private String deviceId;
    
    @SerializedName("current_devices")
    private int currentDevices;
    
    @SerializedName("max_devices")
    private int maxDevices;
    
    @SerializedName("can_connect")
    private boolean canConnect;
    
    @SerializedName("connected_devices")
    private List<ConnectedDevice> connectedDevices;
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("message")
    private String message;
    
    /**
     * One connected device entry; its getters substitute an empty string or "Unknown Device" for
     * missing values, except lastUsedAt, which may be null.
     */
    public static class ConnectedDevice {
        @SerializedName("device_id")
        private String deviceId;
        @SerializedName("device_name")
        private String deviceName;
        @SerializedName("email")
        private String email;
        @SerializedName("last_used_at")
        private String lastUsedAt;
        
        public ConnectedDevice() {
            // Default constructor
        }
        
        public String getDeviceId() { return deviceId != null ? deviceId : ""; }
        public String getDeviceName() { return deviceName != null ? deviceName : "Unknown Device"; }
        public String getEmail() { return email != null ? email : ""; }
        public String getLastUsedAt() { return lastUsedAt; }
    }
    
    public DeviceLimitResponse() {
    }
    
    // Getters
    public String getDeviceId() {
        return deviceId;
    }
    
    public int getCurrentDevices() {
        return currentDevices;
    }
    
    public int getMaxDevices() {
        return maxDevices;
    }
    
    public boolean isCanConnect() {
        return canConnect;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public List<ConnectedDevice> getConnectedDevices() {
        // Returns a new empty list when the key was absent, so changes to that list are not kept.
        return connectedDevices != null ? connectedDevices : new ArrayList<>();
    }
    
    public int getRemainingSlots() {
        // Never negative: max 5 with 3 current gives 2, and 6 current against max 5 gives 0
        // instead of -1.
        return Math.max(0, maxDevices - currentDevices);
    }
    
    public boolean isLimitExceeded() {
        // Both conditions must hold: 5 of 5 devices with canConnect true still returns false, as
        // does 4 of 5 with canConnect false.
        return currentDevices >= maxDevices && !canConnect;
    }
    
    // Setters
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public void setCurrentDevices(int currentDevices) {
        this.currentDevices = currentDevices;
    }
    
    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }
    
    public void setCanConnect(boolean canConnect) {
        this.canConnect = canConnect;
    }
    
    public void setConnectedDevices(List<ConnectedDevice> connectedDevices) {
        this.connectedDevices = connectedDevices;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
