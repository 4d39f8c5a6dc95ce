/*
 * Holds a user account record that Gson fills straight from snake_case JSON keys, since the field
 * names match the keys. It covers profile, login, subscription, bandwidth and group speed details.
 * Two alias pairs, username with name and plan with subscription_type, are kept in step by the
 * setters and read with fallbacks, so a reply using either key still yields a value. Because Gson
 * writes fields directly, those setters do not run during parsing, and only the fallback getters
 * bridge the aliases then.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;

public class User {
    @Expose
    private String id;
    @Expose
    private String username;
    @Expose
    private String email;
    @Expose
    private String status;
    @Expose
    private String plan;
    @Expose
    private String expires_at;
    @Expose
    private long bandwidth_used;
    @Expose
    private String last_login;
    @Expose
    private String last_ip;
    @Expose
    private String created_at;

    @Expose
    private boolean is_premium;
    
    // Support for additional fields that might be returned from the API
    @Expose
    private String name;  // Alternative field name for username
    @Expose
    private String subscription_type;  // Alternative field name for plan
    @Expose
    private int max_devices;
    @Expose
    private int connections_count;
    
    // Compatibility methods for different field names
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Falls back to name when username is null: a reply with only "name": "x" returns "x" here.
     */
    public String getUsername() {
        return username != null ? username : name;
    }
    
    /**
     * Copies into name only when name is still null, so an earlier name survives: setName("a")
     * then setUsername("b") leaves getUsername() as "b" and getName() as "a".
     */
    public void setUsername(String username) {
        this.username = username;
        if (this.name == null) {
            this.name = username;
        }
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Overwrites both fields unconditionally, so calling this after setUsername replaces the
     * username as well.
     */
    public void setName(String name) {
        this.name = name;
        this.username = name;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * Unlike getSubscription_type, this has no fallback: a reply holding only "subscription_type"
     * leaves plan null here.
     */
    public String getPlan() {
        return plan;
    }
    
    /**
     * Writes both alias fields, so plan and subscription_type agree after this call.
     */
    public void setPlan(String plan) {
        this.plan = plan;
        this.subscription_type = plan;
    }
    
    public String getSubscription_type() {
        return subscription_type != null ? subscription_type : plan;
    }
    
    /**
     * Fills plan only when it is still null, so a plan set earlier is kept and the two fields can
     * then differ.
     */
    public void setSubscription_type(String subscription_type) {
        this.subscription_type = subscription_type;
        if (this.plan == null) {
            this.plan = subscription_type;
        }
    }

    /**
     * Gson sets the flag from the "is_premium" key, and it stays false when the key is missing.
     */
    public boolean is_premium() {
        return is_premium;
    }

    public void setIs_premium(boolean is_premium) {
        this.is_premium = is_premium;
    }

    public String getExpires_at() {
        return expires_at;
    }
    
    public void setExpires_at(String expires_at) {
        this.expires_at = expires_at;
    }
    
    public long getBandwidth_used() {
        return bandwidth_used;
    }
    
    public void setBandwidth_used(long bandwidth_used) {
        this.bandwidth_used = bandwidth_used;
    }
    
    public String getLast_login() {
        return last_login;
    }
    
    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }
    
    public String getLast_ip() {
        return last_ip;
    }
    
    public void setLast_ip(String last_ip) {
        this.last_ip = last_ip;
    }
    
    public String getCreated_at() {
        return created_at;
    }
    
    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
    
    public int getMax_devices() {
        return max_devices;
    }
    
    public void setMax_devices(int max_devices) {
        this.max_devices = max_devices;
    }
    
    public int getConnections_count() {
        return connections_count;
    }
    
    public void setConnections_count(int connections_count) {
        this.connections_count = connections_count;
    }
    
    // Group-related fields
    @Expose
    private String user_group;
    @Expose
    private int normal_speed_kbps;
    @Expose
    private int throttled_speed_kbps;
    @Expose
    private boolean speed_throttled;
    @Expose
    private long monthly_data_used;
    @Expose
    private long monthly_data_limit;
    @Expose
    private int speed_limit;
    
    public String getUserGroup() {
        return user_group;
    }
    
    public void setUserGroup(String user_group) {
        this.user_group = user_group;
    }
    
    public int getNormal_speed_kbps() {
        return normal_speed_kbps;
    }
    
    public void setNormal_speed_kbps(int normal_speed_kbps) {
        this.normal_speed_kbps = normal_speed_kbps;
    }
    
    public int getThrottled_speed_kbps() {
        return throttled_speed_kbps;
    }
    
    public void setThrottled_speed_kbps(int throttled_speed_kbps) {
        this.throttled_speed_kbps = throttled_speed_kbps;
    }
    
    public boolean isSpeed_throttled() {
        return speed_throttled;
    }
    
    public void setSpeed_throttled(boolean speed_throttled) {
        this.speed_throttled = speed_throttled;
    }
    
    public long getMonthly_data_used() {
        return monthly_data_used;
    }
    
    public void setMonthly_data_used(long monthly_data_used) {
        this.monthly_data_used = monthly_data_used;
    }
    
    public long getMonthly_data_limit() {
        return monthly_data_limit;
    }
    
    public void setMonthly_data_limit(long monthly_data_limit) {
        this.monthly_data_limit = monthly_data_limit;
    }
    
    public int getSpeed_limit() {
        return speed_limit;
    }
    
    public void setSpeed_limit(int speed_limit) {
        this.speed_limit = speed_limit;
    }
}
