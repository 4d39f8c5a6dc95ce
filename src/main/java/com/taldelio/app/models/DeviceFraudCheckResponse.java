/*
 * Holds the parsed reply to a device fraud check: a top-level success flag and message plus a
 * nested block with the fraud verdict, trial usage and device-count figures. The nested block
 * reuses DeviceLimitResponse.ConnectedDevice for its device list, so both replies share that entry
 * type. The two helper methods read through the nested block and return false or null when it is
 * absent.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response model for device fraud check
 */
public class DeviceFraudCheckResponse {
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("message")
    private String message;
    
    @SerializedName("data")
    private FraudCheckData data;
    
    public static class FraudCheckData {
        /**
         * Separate from the top-level success flag; the two are deserialized from different levels
         * of the JSON and can differ.
         */
        @SerializedName("success")
        private boolean success;
        
        @SerializedName("is_fraud_device")
        private boolean isFraudDevice;
        
        @SerializedName("fraud_reason")
        private String fraudReason;
        
        @SerializedName("device_id")
        private String deviceId;
        
        @SerializedName("first_email")
        private String firstEmail;
        
        @SerializedName("trial_used")
        private boolean trialUsed;
        
        @SerializedName("can_connect")
        private boolean canConnect;
        
        @SerializedName("current_devices")
        private int currentDevices;
        
        @SerializedName("max_devices")
        private int maxDevices;
        
        @SerializedName("connected_devices")
        private List<DeviceLimitResponse.ConnectedDevice> connectedDevices;
        
        // Getters
        public boolean isSuccess() { return success; }
        public boolean isFraudDevice() { return isFraudDevice; }
        public String getFraudReason() { return fraudReason; }
        public String getFirstEmail() { return firstEmail; }
        public String getDeviceId() { return deviceId; }
        public boolean isTrialUsed() { return trialUsed; }
        public boolean isCanConnect() { return canConnect; }
        public int getCurrentDevices() { return currentDevices; }
        public int getMaxDevices() { return maxDevices; }
        /**
         * Returns a fresh empty list when the key was absent, so adding to the result does not
         * store anything in this object.
         */
        public List<DeviceLimitResponse.ConnectedDevice> getConnectedDevices() { 
            return connectedDevices != null ? connectedDevices : new ArrayList<>(); 
        }
        
        // Setters
        public void setSuccess(boolean success) { this.success = success; }
        public void setFraudDevice(boolean fraudDevice) { isFraudDevice = fraudDevice; }
        public void setFraudReason(String fraudReason) { this.fraudReason = fraudReason; }
        public void setFirstEmail(String firstEmail) { this.firstEmail = firstEmail; }
        public void setTrialUsed(boolean trialUsed) { this.trialUsed = trialUsed; }
    }
    
    // Main class getters and setters
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public FraudCheckData getData() { return data; }
    public void setData(FraudCheckData data) { this.data = data; }
    
    // Helper methods
    public boolean isDeviceFraudulent() {
        // False when the nested block is missing, so an absent verdict reads as not fraudulent.
        return data != null && data.isFraudDevice();
    }
    
    public String getFirstEmailUsed() {
        // Null when the nested block is missing or the reply has no first_email.
        return data != null ? data.getFirstEmail() : null;
    }
}
