/*
 * Maps a usage-statistics reply with Gson: a monthly high-speed data quota in bytes, a daily time
 * quota in seconds, the normal and throttled speeds, and whether throttling applies. Values are
 * stored as the server sent them, and the remaining amounts are read from the reply rather than
 * derived from limit minus used. The helper methods at the end turn the raw numbers into display
 * forms: gigabyte strings, whole minutes and percentages.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

public class UsageStatsResponse {
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("monthly_high_speed_limit")
    private long monthlyHighSpeedLimit;  // In bytes
    
    @SerializedName("monthly_high_speed_used")
    private long monthlyHighSpeedUsed;   // In bytes
    
    @SerializedName("monthly_high_speed_remaining")
    private long monthlyHighSpeedRemaining;  // In bytes
    
    @SerializedName("daily_time_limit")
    private int dailyTimeLimit;          // In seconds
    
    @SerializedName("daily_time_used")
    private int dailyTimeUsed;           // In seconds
    
    @SerializedName("daily_time_remaining")
    private int dailyTimeRemaining;      // In seconds
    
    /**
     * Seconds in the session now running, kept apart from the daily totals above; none of the
     * helpers below use it.
     */
    @SerializedName("current_session_time")
    private int currentSessionTime;      // In seconds
    
    /**
     * Filled from either "normal_speed_kbps" or "unthrottled_speed_kbps", so both server spellings
     * land in this one field.
     */
    @SerializedName(value = "normal_speed_kbps", alternate = {"unthrottled_speed_kbps"})
    private int normalSpeedKbps;
    
    @SerializedName("throttled_speed_kbps")
    private int throttledSpeedKbps;
    
    @SerializedName("speed_throttled")
    private boolean speedThrottled;
    
    @SerializedName("total_sessions_today")
    private int totalSessionsToday;
    
    @SerializedName("message")
    private String message;

    // Getters and setters
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getMonthlyHighSpeedLimit() {
        return monthlyHighSpeedLimit;
    }

    public void setMonthlyHighSpeedLimit(long monthlyHighSpeedLimit) {
        this.monthlyHighSpeedLimit = monthlyHighSpeedLimit;
    }

    public long getMonthlyHighSpeedUsed() {
        return monthlyHighSpeedUsed;
    }

    public void setMonthlyHighSpeedUsed(long monthlyHighSpeedUsed) {
        this.monthlyHighSpeedUsed = monthlyHighSpeedUsed;
    }

    public long getMonthlyHighSpeedRemaining() {
        return monthlyHighSpeedRemaining;
    }

    public void setMonthlyHighSpeedRemaining(long monthlyHighSpeedRemaining) {
        this.monthlyHighSpeedRemaining = monthlyHighSpeedRemaining;
    }

    public int getDailyTimeLimit() {
        return dailyTimeLimit;
    }

    public void setDailyTimeLimit(int dailyTimeLimit) {
        this.dailyTimeLimit = dailyTimeLimit;
    }

    public int getDailyTimeUsed() {
        return dailyTimeUsed;
    }

    public void setDailyTimeUsed(int dailyTimeUsed) {
        this.dailyTimeUsed = dailyTimeUsed;
    }

    public int getDailyTimeRemaining() {
        return dailyTimeRemaining;
    }

    public void setDailyTimeRemaining(int dailyTimeRemaining) {
        this.dailyTimeRemaining = dailyTimeRemaining;
    }

    public int getCurrentSessionTime() {
        return currentSessionTime;
    }

    public void setCurrentSessionTime(int currentSessionTime) {
        this.currentSessionTime = currentSessionTime;
    }

    public int getNormalSpeedKbps() {
        return normalSpeedKbps;
    }

    public void setNormalSpeedKbps(int normalSpeedKbps) {
        this.normalSpeedKbps = normalSpeedKbps;
    }

    public int getThrottledSpeedKbps() {
        return throttledSpeedKbps;
    }

    public void setThrottledSpeedKbps(int throttledSpeedKbps) {
        this.throttledSpeedKbps = throttledSpeedKbps;
    }

    public boolean isSpeedThrottled() {
        return speedThrottled;
    }

    public void setSpeedThrottled(boolean speedThrottled) {
        this.speedThrottled = speedThrottled;
    }

    public int getTotalSessionsToday() {
        return totalSessionsToday;
    }

    public void setTotalSessionsToday(int totalSessionsToday) {
        this.totalSessionsToday = totalSessionsToday;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    // Helper methods
    public String getMonthlyUsageGB() {
        // Divides by 2^30, so the units are binary gigabytes: 1,610,612,736 bytes gives 1.5 and
        // the string "1.50". String.format uses the default locale, so the decimal separator can
        // be a comma.
        double usedGB = (double) monthlyHighSpeedUsed / (1024.0 * 1024.0 * 1024.0);
        return String.format("%.2f", usedGB);
    }
    
    public String getMonthlyLimitGB() {
        // Rounds to a whole number with no decimals: 53,687,091,200 bytes is exactly 50 and prints
        // "50", while a 1.5 GB limit prints "2".
        double limitGB = (double) monthlyHighSpeedLimit / (1024.0 * 1024.0 * 1024.0);
        return String.format("%.0f", limitGB);
    }
    
    /**
     * Integer division drops the leftover seconds: 150 seconds gives 2 minutes, and 59 seconds
     * gives 0.
     */
    public int getDailyTimeUsedMinutes() {
        return dailyTimeUsed / 60;
    }
    
    public int getDailyTimeLimitMinutes() {
        return dailyTimeLimit / 60;
    }
    
    public int getDailyTimeRemainingMinutes() {
        return dailyTimeRemaining / 60;
    }
    
    /**
     * A zero or negative limit returns 0 instead of dividing by zero. The result is not capped:
     * 1800 of 3600 seconds gives 50.0, but 4500 of 3600 gives 125.0.
     */
    public double getDailyUsagePercentage() {
        if (dailyTimeLimit <= 0) return 0;
        return ((double) dailyTimeUsed / (double) dailyTimeLimit) * 100.0;
    }
    
    public double getMonthlyUsagePercentage() {
        // Same rule for the monthly byte quota: a zero or negative limit gives 0, and 3 GB used of
        // a 2 GB limit gives 150.0.
        if (monthlyHighSpeedLimit <= 0) return 0;
        return ((double) monthlyHighSpeedUsed / (double) monthlyHighSpeedLimit) * 100.0;
    }
}
