package com.taldelio.app.utils;

import com.taldelio.app.models.Server;

public class ServerConfig {

    /**
     * DEPRECATED: This method returns a hardcoded server and should NOT be used.
     * Servers should be selected from the admin database.
     *
     * @deprecated Select servers from the admin database instead
     */
    @Deprecated
    public static Server getDefaultServer() {
        // Uses the same tunnel address, prefix and DNS as createServerFromSelection.
        return new Server.Builder()
                .setId("aws_vpn_server")
                .setName("AWS VPN Server (Hardcoded - Deprecated)")
                .setHost("203.0.113.17")
                .setPort(8080)
                .setProtocol("udp")
                .setVpnAddress("10.8.0.2")
                .setVpnPrefix(24)
                .setDnsServer("8.8.8.8")
                .build();
    }

    /**
     * Converts a selected server from admin database into a full Server object with VPN configuration
     *
     * @param selectedServer Server object from admin database
     * @return Server object with full VPN configuration
     * @throws IllegalArgumentException if selectedServer is null
     */
    public static Server createServerFromSelection(Server selectedServer) {
        if (selectedServer == null) {
            throw new IllegalArgumentException("No server selected. Please select a server from the admin database.");
        }

        // Ensure protocol is set (default to udp if null/empty)
        String protocol = selectedServer.getProtocol();
        // Whitespace-only also counts as missing. A non-blank value passes through untrimmed.
        if (protocol == null || protocol.trim().isEmpty()) {
            protocol = "udp";
        }

        // Builds a new Server rather than changing the selection. Host falls back to the IP only
        // when host is null; an empty host is kept. Tunnel address, prefix and DNS are the same
        // for every server, and nothing in the selection overrides them. All other fields are
        // copied unchanged.
        return new Server.Builder()
                .setId(selectedServer.getId())
                .setName(selectedServer.getName())
                .setHost(selectedServer.getHost() != null ? selectedServer.getHost() : selectedServer.getIp())
                .setPort(selectedServer.getPort())
                .setProtocol(protocol)
                .setLocation(selectedServer.getLocation())
                .setCountry(selectedServer.getCountry())
                .setCountryCode(selectedServer.getCountryCode())
                .setCity(selectedServer.getCity())
                .setConfig(selectedServer.getConfig())
                .setPremium(selectedServer.isPremium())
                .setVpnAddress("10.8.0.2")  // Tunnel address
                .setVpnPrefix(24)            // /24 subnet
                .setDnsServer("8.8.8.8")    // Default DNS (Google DNS)
                .setVpnType(selectedServer.getVpnType())
                .setVlessUuid(selectedServer.getVlessUuid())
                .setVlessPublicKey(selectedServer.getVlessPublicKey())
                .setVlessShortId(selectedServer.getVlessShortId())
                .setVlessSni(selectedServer.getVlessSni())
                .setVlessFlow(selectedServer.getVlessFlow())
                .setVlessUrl(selectedServer.getVlessUrl())
                .setVlessTransport(selectedServer.getVlessTransport())
                .setVlessWsPath(selectedServer.getVlessWsPath())
                .setVlessWsHost(selectedServer.getVlessWsHost())
                .setXhttpPath(selectedServer.getXhttpPath())
                .setXhttpHost(selectedServer.getXhttpHost())
                .setHysteria2Password(selectedServer.getHysteria2Password())
                .setHysteria2Port(selectedServer.getHysteria2Port())
                .setHysteria2Sni(selectedServer.getHysteria2Sni())
                .setHysteria2UpMbps(selectedServer.getHysteria2UpMbps())
                .setHysteria2DownMbps(selectedServer.getHysteria2DownMbps())
                .setDefaultSpeedLimit(selectedServer.getDefaultSpeedLimit())
                .setReducedSpeedLimit(selectedServer.getReducedSpeedLimit())
                .setSpeedLimitThresholdGb(selectedServer.getSpeedLimitThresholdGb())
                .build();
    }
}
