/*
 * Holds the parsed reply to a device trial status query: whether the device has already used its
 * trial, when it did, the device hash the server matched, and a message. Each field is read and
 * written directly with no derived logic, and the booleans read false when absent.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response model for device trial status API
 */
public class DeviceTrialStatusResponse {
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("trial_used")
    private boolean trialUsed;
    
    /**
     * Kept as the server's text; nothing here parses it as a date.
     */
    @SerializedName("trial_used_at")
    private String trialUsedAt;
    
    @SerializedName("device_hash")
    private String deviceHash;
    
    @SerializedName("message")
    private String message;
    
    // Getters
    public boolean isSuccess() {
        return success;
    }
    
    public boolean isTrialUsed() {
        return trialUsed;
    }
    
    public String getTrialUsedAt() {
        return trialUsedAt;
    }
    
    public String getDeviceHash() {
        return deviceHash;
    }
    
    public String getMessage() {
        return message;
    }
    
    // Setters
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public void setTrialUsed(boolean trialUsed) {
        this.trialUsed = trialUsed;
    }
    
    public void setTrialUsedAt(String trialUsedAt) {
        this.trialUsedAt = trialUsedAt;
    }
    
    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
