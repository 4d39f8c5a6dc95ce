/*
 * Request body naming the server and the connection to disconnect.
 */
package com.taldelio.app.models;

public class DisconnectRequest {
    
    /**
     * Field names are already snake_case, so default field-name serialization yields server_id and
     * connection_id keys without annotations.
     */
    private String server_id;
    private String connection_id;
    
    // Constructors
    public DisconnectRequest() {}
    
    public DisconnectRequest(String serverId, String connectionId) {
        this.server_id = serverId;
        this.connection_id = connectionId;
    }
    
    // Getters
    public String getServerId() { return server_id; }
    public String getConnectionId() { return connection_id; }
    
    // Setters
    public void setServerId(String serverId) { this.server_id = serverId; }
    public void setConnectionId(String connectionId) { this.connection_id = connectionId; }
}
