/*
 * Holds the parsed reply to a check-in call: a top-level success flag, message and timestamp, plus
 * a nested Data block with the status and time figures. Helper methods read through to Data and
 * return null, 0 or false when the block is absent, so callers need not null-check it. The two
 * status checks compare Data's status string against fixed values and log their inputs and result
 * under the CheckinResponse tag.
 */
package com.taldelio.app.models;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckinResponse {
    
    @SerializedName("success")
    @Expose
    private boolean success;
    
    @SerializedName("message")
    @Expose
    private String message;
    
    @SerializedName("data")
    @Expose
    private Data data;
    
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    
    /**
     * Inner payload; its int fields default to 0 and its booleans to false when the JSON omits
     * them.
     */
    public static class Data {
        @SerializedName("status")
        @Expose
        private String status;
        
        @SerializedName("message")
        @Expose
        private String message;
        
        /**
         * Seconds granted by this check-in, read from the time_granted_seconds key; the minute
         * helpers divide it by 60.
         */
        @SerializedName("time_granted_seconds")
        @Expose
        private int timeGranted;
        
        @SerializedName("daily_time_remaining")
        @Expose
        private int dailyTimeRemaining;
        
        @SerializedName("next_checkin_available")
        @Expose
        private String nextCheckinAvailable;
        
        @SerializedName("checkin_date")
        @Expose
        private String checkinDate;
        
        @SerializedName("trial_expired")
        @Expose
        private boolean trialExpired;
        
        @SerializedName("expiry_date")
        @Expose
        private String expiryDate;
        
        // Getters
        public String getStatus() { return status; }
        public String getMessage() { return message; }
        public int getTimeGranted() { return timeGranted; }
        public int getDailyTimeRemaining() { return dailyTimeRemaining; }
        public String getNextCheckinAvailable() { return nextCheckinAvailable; }
        public String getCheckinDate() { return checkinDate; }
        public boolean isTrialExpired() { return trialExpired; }
        public String getExpiryDate() { return expiryDate; }
        
        @Override
        public String toString() {
            // Omits trialExpired and expiryDate, so those do not show in logged output.
            return "Data{" +
                    "status='" + status + '\'' +
                    ", message='" + message + '\'' +
                    ", timeGranted=" + timeGranted +
                    ", dailyTimeRemaining=" + dailyTimeRemaining +
                    ", nextCheckinAvailable='" + nextCheckinAvailable + '\'' +
                    ", checkinDate='" + checkinDate + '\'' +
                    '}';
        }
    }
    
    // Main class getters and setters
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    
    // Helper methods
    public String getStatus() {
        return data != null ? data.getStatus() : null;
    }
    
    public int getTimeGranted() {
        return data != null ? data.getTimeGranted() : 0;
    }
    
    /**
     * Integer division truncates toward zero: 150 seconds gives 2 minutes, and 59 gives 0.
     */
    public int getTimeGrantedInMinutes() {
        return getTimeGranted() / 60;
    }
    
    public int getDailyTimeRemaining() {
        return data != null ? data.getDailyTimeRemaining() : 0;
    }
    
    public int getDailyTimeRemainingInMinutes() {
        return getDailyTimeRemaining() / 60;
    }
    
    public String getNextCheckinAvailable() {
        return data != null ? data.getNextCheckinAvailable() : null;
    }
    
    public String getCheckinDate() {
        return data != null ? data.getCheckinDate() : null;
    }
    
    /**
     * True only when the top-level success flag is set and the status is exactly "success"; a null
     * status fails the equals call without throwing.
     */
    public boolean isCheckinSuccessful() {
        boolean result = success && data != null && "success".equals(data.getStatus());
        Log.d("CheckinResponse", "isCheckinSuccessful: success=" + success + ", data=" + (data != null ? "not null" : "null") + ", status=" + (data != null ? data.getStatus() : "null") + ", result=" + result);
        return result;
    }
    
    /**
     * Ignores the top-level success flag, so a reply with success false but status
     * already_checked_in still returns true.
     */
    public boolean isAlreadyCheckedIn() {
        boolean result = data != null && "already_checked_in".equals(data.getStatus());
        Log.d("CheckinResponse", "isAlreadyCheckedIn: data=" + (data != null ? "not null" : "null") + ", status=" + (data != null ? data.getStatus() : "null") + ", result=" + result);
        // The extra detail log runs only when Data exists, since reading its fields would
        // otherwise throw.
        if (data != null) {
            Log.d("CheckinResponse", "Data object details: status=" + data.getStatus() + ", message=" + data.getMessage() + ", checkinDate=" + data.getCheckinDate());
        }
        return result;
    }
    
    /**
     * False when Data is missing, so an absent block reads as not expired.
     */
    public boolean isTrialExpired() {
        return data != null && data.isTrialExpired();
    }
    
    public String getTrialExpiryDate() {
        return data != null ? data.getExpiryDate() : null;
    }
    
    @Override
    public String toString() {
        // Prints "null" for a missing Data block instead of calling toString on it.
        return "CheckinResponse{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", data=" + (data != null ? data.toString() : "null") +
                '}';
    }
}
