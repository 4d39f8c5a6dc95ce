/*
 * Carries one check-in submission for JSON serialization with Gson, mapping the camelCase fields
 * to the snake_case keys user_id, device_id and checkin_date.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckinRequest {
    
    @SerializedName("user_id")
    @Expose
    private int userId;
    
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    
    @SerializedName("checkin_date")
    @Expose
    private String checkinDate;
    
    /**
     * No-argument constructor lets Gson or callers build an empty request and fill it through the
     * setters; userId then stays 0 and the strings stay null.
     */
    public CheckinRequest() {
    }
    
    public CheckinRequest(int userId, String deviceId, String checkinDate) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.checkinDate = checkinDate;
    }
    
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    
    public String getCheckinDate() { return checkinDate; }
    public void setCheckinDate(String checkinDate) { this.checkinDate = checkinDate; }
    
    @Override
    public String toString() {
        // Debug text quotes the two string fields but not the numeric userId.
        return "CheckinRequest{" +
                "userId=" + userId +
                ", deviceId='" + deviceId + '\'' +
                ", checkinDate='" + checkinDate + '\'' +
                '}';
    }
}
