package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the user's group and quota state. Most annotated fields accept both a snake_case
 * and a camelCase key, so either server spelling fills the same field.
 */
public class UserGroupResponse {
    /**
     * Serialization writes the "value" name, and the alternate is only read when parsing. Changing
     * "value" changes the key sent out.
     */
    @SerializedName(value = "user_group", alternate = "userGroup")
    private String userGroup;
    
    @SerializedName(value = "can_select_nodes", alternate = "canSelectNodes")
    private boolean canSelectNodes;
    
    /**
     * There is no annotation here, so only the exact key "proxy_mode" fills this field. A
     * camelCase "proxyMode" would leave it null.
     */
    private String proxy_mode;
    
    @SerializedName(value = "premium_time_remaining", alternate = "premiumTimeRemaining")
    private int premiumTimeRemaining;
    
    @SerializedName(value = "trial_days_remaining", alternate = "trialDaysRemaining")
    private int trialDaysRemaining;
    
    @SerializedName(value = "trial_expiry_date", alternate = "trialExpiryDate")
    private String trial_expiry_date;
    @SerializedName(value = "last_checkin_date", alternate = "lastCheckinDate")
    private String last_checkin_date;
    
    @SerializedName(value = "needs_checkin", alternate = "needsCheckin")
    private boolean needsCheckin;
    
    /**
     * The daily limit and used fields, and both monthly fields, have no alternates. They bind only
     * to their literal snake_case keys.
     */
    private int daily_time_limit;
    @SerializedName(value = "daily_time_remaining", alternate = "dailyTimeRemaining")
    private int daily_time_remaining;
    private int daily_time_used;
    
    private long monthly_high_speed_limit;
    private long monthly_high_speed_used;
    
    @SerializedName(value = "speed_throttled", alternate = "speedThrottled")
    private boolean speedThrottled;
    
    @SerializedName(value = "max_devices", alternate = "maxDevices")
    private int maxDevices;
    
    @SerializedName(value = "trial_expired", alternate = "trialExpired")
    private boolean trialExpired;
    
    /**
     * success and message bind by field name only. A missing key leaves false and null, just as a
     * failed call would.
     */
    private boolean success;
    private String message;
    
    /**
     * When the object is parsed, absent keys keep Java defaults: false, 0 or null.
     */
    public UserGroupResponse() {
    }
    
    /**
     * Gets the user's group (free, intermediate, or premium)
     */
    public String getUserGroup() {
        return userGroup;
    }
    
    /**
     * Gets whether the user can select specific VPN nodes
     */
    public boolean isCanSelectNodes() {
        return canSelectNodes;
    }
    
    /**
     * Gets the user's proxy mode setting
     */
    public String getProxyMode() {
        return proxy_mode;
    }
    
    /**
     * Gets the remaining premium time
     */
    public int getPremiumTimeRemaining() {
        return premiumTimeRemaining;
    }
    
    /**
     * Gets the number of trial days remaining
     */
    public int getTrialDaysRemaining() {
        return trialDaysRemaining;
    }
    
    /**
     * Gets the trial expiry date
     */
    public String getTrialExpiryDate() {
        return trial_expiry_date;
    }

    /**
     * Gets the date of the last check-in
     */
    public String getLastCheckinDate() {
        return last_checkin_date;
    }

    /**
     * Checks if the user needs to check in
     */
    public boolean isNeedsCheckin() {
        return needsCheckin;
    }
    
    /**
     * Gets the daily time limit
     */
    public int getDailyTimeLimit() {
        return daily_time_limit;
    }
    
    /**
     * Gets the remaining daily time
     */
    public int getDailyTimeRemaining() {
        return daily_time_remaining;
    }
    
    /**
     * Gets the used daily time
     */
    public int getDailyTimeUsed() {
        return daily_time_used;
    }
    
    /**
     * Gets the percentage of daily time used
     */
    public double getDailyUsagePercentage() {
        // The cast avoids integer division, which would give 0 for 30/120. A zero or negative
        // limit returns 0 instead of NaN or Infinity. For example, 30 used of 120 gives 25.0.
        // Nothing clamps the result, so 150 of 120 gives 125.0.
        return daily_time_limit > 0 ? 
            (daily_time_used / (double) daily_time_limit) * 100 : 0;
    }
    
    /**
     * Gets the monthly high speed limit
     */
    public long getMonthlyHighSpeedLimit() {
        return monthly_high_speed_limit;
    }
    
    /**
     * Gets the used monthly high speed quota
     */
    public long getMonthlyHighSpeedUsed() {
        return monthly_high_speed_used;
    }
    
    /**
     * Gets the percentage of monthly high speed quota used
     */
    public double getMonthlyUsagePercentage() {
        // This is the same rule with long values. For example, 5000 used of 20000 gives 25.0, and
        // a limit of 0 gives 0.
        return monthly_high_speed_limit > 0 ? 
            (monthly_high_speed_used / (double) monthly_high_speed_limit) * 100 : 0;
    }
    
    /**
     * Checks if speed is throttled
     */
    public boolean isSpeedThrottled() {
        return speedThrottled;
    }
    
    /**
     * Gets the maximum number of devices allowed
     */
    public int getMaxDevices() {
        return maxDevices;
    }

    /**
     * Checks if the trial has expired
     */
    public boolean isTrialExpired() {
        return trialExpired;
    }

    
    /**
     * Checks if the request was successful
     */
    public boolean isSuccess() {
        return success;
    }
    
    /**
     * Gets any message returned from the API
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Checks if the user is a free user
     */
    public boolean isFreeUser() {
        // Putting the constant first returns false rather than throwing when userGroup is null.
        // The match is case-sensitive, so an unknown or differently cased group makes all three
        // checks false.
        return "free".equals(userGroup);
    }
    
    /**
     * Checks if the user is an intermediate user
     */
    public boolean isIntermediateUser() {
        return "intermediate".equals(userGroup);
    }
    
    /**
     * Checks if the user is a premium user
     */
    public boolean isPremiumUser() {
        return "premium".equals(userGroup);
    }
    
    // Setters
    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }
    
    public void setCanSelectNodes(boolean canSelectNodes) {
        this.canSelectNodes = canSelectNodes;
    }

    public void setProxyMode(String proxy_mode) {
        this.proxy_mode = proxy_mode;
    }
    
    public void setPremiumTimeRemaining(int premiumTimeRemaining) {
        this.premiumTimeRemaining = premiumTimeRemaining;
    }
    
    public void setTrialDaysRemaining(int trialDaysRemaining) {
        this.trialDaysRemaining = trialDaysRemaining;
    }
    
    public void setTrialExpiryDate(String trial_expiry_date) {
        this.trial_expiry_date = trial_expiry_date;
    }
    
    public void setLastCheckinDate(String last_checkin_date) {
        this.last_checkin_date = last_checkin_date;
    }

    
    public void setNeedsCheckin(boolean needsCheckin) {
        this.needsCheckin = needsCheckin;
    }
    
    public void setDailyTimeLimit(int daily_time_limit) {
        this.daily_time_limit = daily_time_limit;
    }

    
    public void setDailyTimeRemaining(int daily_time_remaining) {
        this.daily_time_remaining = daily_time_remaining;
    }
    
    public void setDailyTimeUsed(int daily_time_used) {
        this.daily_time_used = daily_time_used;
    }

    
    public void setMonthlyHighSpeedLimit(long monthly_high_speed_limit) {
        this.monthly_high_speed_limit = monthly_high_speed_limit;
    }
    
    public void setMonthlyHighSpeedUsed(long monthly_high_speed_used) {
        this.monthly_high_speed_used = monthly_high_speed_used;
    }
    
    public void setSpeedThrottled(boolean speedThrottled) {
        this.speedThrottled = speedThrottled;
    }
    
    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public void setTrialExpired(boolean trialExpired) {
        this.trialExpired = trialExpired;
    }

    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
