/*
 * Holds one VPN connection profile's settings, namely protocol, DNS, MTU and split tunnelling,
 * alongside its own id and the id of a server. It is a plain holder with one getter and one setter
 * per field and no validation.
 */
package com.taldelio.app.models;

public class VpnProfile {
    /**
     * The numeric fields default to 0 and splitTunneling defaults to false when never set.
     */
    private long id;
    private String name;
    private String protocol;
    private String dns;
    /**
     * Stored as given; no range is enforced here.
     */
    private int mtu;
    private boolean splitTunneling;
    /**
     * Refers to a server only by id, so resolving it to a server object happens elsewhere.
     */
    private long serverId;

    // Getters
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDns() {
        return dns;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean isSplitTunneling() {
        return splitTunneling;
    }

    public long getServerId() {
        return serverId;
    }

    // Setters
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setSplitTunneling(boolean splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
