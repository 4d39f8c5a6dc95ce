/*
 * Request body for connection calls, built either from a server and device pair or from an
 * existing connection id; the fields not set by the chosen constructor stay null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model for a server connection
 */
public class ConnectionRequest {
    @SerializedName("server_id")
    private String serverId;
    
    @SerializedName("device_id")
    private String deviceId;
    
    @SerializedName("connection_id")
    private String connectionId;
    
    /**
     * Empty constructor for deserialization or for filling the fields through the setters.
     */
    public ConnectionRequest() {}
    
    public ConnectionRequest(String serverId, String deviceId) {
        this.serverId = serverId;
        this.deviceId = deviceId;
    }
    
    /**
     * Used when only the connection id is known; serverId and deviceId stay null.
     */
    public ConnectionRequest(String connectionId) {
        this.connectionId = connectionId;
    }
    
    public String getServerId() {
        return serverId;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public String getConnectionId() {
        return connectionId;
    }
    
    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}
