/*
 * Holds a user's account details as read from JSON by Gson, with one getter and one setter per
 * field and no logic between them. Five fields are bound by annotation to JSON keys that differ
 * from their Java names, so renaming those Java fields leaves parsing intact. The four unannotated
 * fields match keys spelled like the field under Gson's default naming.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    /**
     * The JSON key is username, while the field and its accessors use name; changing the
     * annotation value stops the name from being filled.
     */
    @SerializedName("username")
    private String name;
    private String email;
    private String plan;
    @SerializedName("expires_at")
    private String subscriptionExpiry;
    @SerializedName("subscription_type")
    private String subscriptionType;
    /**
     * The connections_count key fills connectedDevices; when the key is absent the int stays 0.
     */
    @SerializedName("connections_count")
    private int connectedDevices;
    /**
     * bandwidth_used is held as a long, so large counts do not overflow an int.
     */
    @SerializedName("bandwidth_used")
    private long dataUsage;
    /**
     * No annotation here, so under default naming the JSON key must be profileImageUrl exactly.
     */
    private String profileImageUrl;
    private String currentDeviceId;
    
    // Getters
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getPlan() { return plan; }
    public String getSubscriptionExpiry() { return subscriptionExpiry; }
    public String getSubscriptionType() { return subscriptionType; }
    public int getConnectedDevices() { return connectedDevices; }
    public long getDataUsage() { return dataUsage; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public String getCurrentDeviceId() { return currentDeviceId; }
    
    // Setters
    public void setName(String name) { 
        this.name = name; 
    }
    public void setEmail(String email) { 
        this.email = email; 
    }
    public void setPlan(String plan) {
        this.plan = plan; 
    }
    public void setSubscriptionExpiry(String subscriptionExpiry) {
        this.subscriptionExpiry = subscriptionExpiry; 
    }
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType; 
    }
    public void setConnectedDevices(int connectedDevices) {
        this.connectedDevices = connectedDevices; 
    }
    public void setDataUsage(long dataUsage) {
        this.dataUsage = dataUsage; 
    }
    public void setProfileImageUrl(String profileImageUrl) { 
        this.profileImageUrl = profileImageUrl; 
    }
    public void setCurrentDeviceId(String currentDeviceId) {
        this.currentDeviceId = currentDeviceId; 
    }
}
