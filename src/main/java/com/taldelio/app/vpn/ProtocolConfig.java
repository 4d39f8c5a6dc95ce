/*
 * Immutable bundle of tunnel settings built through the nested Builder, plus two enums listing the
 * selectable protocols and encryption levels with their resource ids. Protocol records which
 * transports each protocol supports, and EncryptionLevel maps a level to cipher and auth names.
 * getConfigString turns the settings into newline-ended directive lines. fromId on either enum
 * maps a stored id back to a constant and falls back to a default for unknown ids.
 */
package com.taldelio.app.vpn;

import com.taldelio.app.R;

public class ProtocolConfig {
    private final Protocol protocol;
    private final EncryptionLevel encryptionLevel;
    private final boolean useTcp;
    private final int port;
    private final boolean useSmallPackets;
    private final boolean useObfuscation;
    private final boolean useMssFix;

    public enum Protocol {
        /**
         * The last two arguments are supportsUdp and supportsTcp; SSTP sets both false. Building a
         * config does not check useTcp against these flags.
         */
        OPENVPN("openvpn", R.string.protocol_openvpn, R.string.protocol_openvpn_desc, R.drawable.ic_protocol_openvpn, true, true),
        WIREGUARD("wireguard", R.string.protocol_wireguard, R.string.protocol_wireguard_desc, R.drawable.ic_protocol_wireguard, true, true),
        IKEV2("ikev2", R.string.protocol_ikev2, R.string.protocol_ikev2_desc, R.drawable.ic_protocol_ikev2, true, false),
        SSTP("sstp", R.string.protocol_sstp, R.string.protocol_sstp_desc, R.drawable.ic_protocol_sstp, false, false);

        private final String id;
        private final int nameResId;
        private final int descriptionResId;
        private final int iconResId;
        private final boolean supportsUdp;
        private final boolean supportsTcp;

        Protocol(String id, int nameResId, int descriptionResId, int iconResId, boolean supportsUdp, boolean supportsTcp) {
            this.id = id;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.iconResId = iconResId;
            this.supportsUdp = supportsUdp;
            this.supportsTcp = supportsTcp;
        }

        public String getId() {
            return id;
        }

        public int getNameResId() {
            return nameResId;
        }

        public int getDescriptionResId() {
            return descriptionResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public boolean supportsUdp() {
            return supportsUdp;
        }

        public boolean supportsTcp() {
            return supportsTcp;
        }

        /**
         * Matching is exact and case-sensitive, so null or an id like "WireGuard" falls back to
         * OPENVPN.
         */
        public static Protocol fromId(String id) {
            for (Protocol protocol : values()) {
                if (protocol.getId().equals(id)) {
                    return protocol;
                }
            }
            return OPENVPN;
        }
    }

    public enum EncryptionLevel {
        /**
         * The cipher and auth strings are written verbatim into getConfigString output.
         */
        STANDARD("standard", R.string.encryption_standard, R.string.encryption_standard_desc, "AES-128-CBC", "SHA1"),
        HIGH("high", R.string.encryption_high, R.string.encryption_high_desc, "AES-256-CBC", "SHA256"),
        MAXIMUM("maximum", R.string.encryption_maximum, R.string.encryption_maximum_desc, "AES-256-GCM", "SHA512");

        private final String id;
        private final int nameResId;
        private final int descriptionResId;
        private final String cipher;
        private final String auth;

        EncryptionLevel(String id, int nameResId, int descriptionResId, String cipher, String auth) {
            this.id = id;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.cipher = cipher;
            this.auth = auth;
        }

        public String getId() {
            return id;
        }

        public int getNameResId() {
            return nameResId;
        }

        public int getDescriptionResId() {
            return descriptionResId;
        }

        public String getCipher() {
            return cipher;
        }

        public String getAuth() {
            return auth;
        }

        /**
         * Unknown or null ids fall back to HIGH, the same default the Builder uses.
         */
        public static EncryptionLevel fromId(String id) {
            for (EncryptionLevel level : values()) {
                if (level.getId().equals(id)) {
                    return level;
                }
            }
            return HIGH;
        }
    }

    /**
     * Fields are copied at build time, so later Builder changes do not affect a config already
     * built.
     */
    private ProtocolConfig(Builder builder) {
        this.protocol = builder.protocol;
        this.encryptionLevel = builder.encryptionLevel;
        this.useTcp = builder.useTcp;
        this.port = builder.port;
        this.useSmallPackets = builder.useSmallPackets;
        this.useObfuscation = builder.useObfuscation;
        this.useMssFix = builder.useMssFix;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public EncryptionLevel getEncryptionLevel() {
        return encryptionLevel;
    }

    public boolean useTcp() {
        return useTcp;
    }

    public int getPort() {
        return port;
    }

    public boolean useSmallPackets() {
        return useSmallPackets;
    }

    public boolean useObfuscation() {
        return useObfuscation;
    }

    public boolean useMssFix() {
        return useMssFix;
    }

    /**
     * The protocol field is not read here, so every protocol yields the same text. Defaults
     * produce "proto udp", "port 1194", "cipher AES-256-CBC", "auth SHA256" and "mssfix" on
     * separate lines.
     */
    public String getConfigString() {
        StringBuilder sb = new StringBuilder();
        
        // Basic protocol settings
        sb.append("proto ").append(useTcp ? "tcp" : "udp").append("\n");
        sb.append("port ").append(port).append("\n");
        
        // Encryption settings
        sb.append("cipher ").append(encryptionLevel.getCipher()).append("\n");
        sb.append("auth ").append(encryptionLevel.getAuth()).append("\n");
        
        // Advanced settings
        if (useSmallPackets) {
            // Small packets fix the MTU at 1300 and the MSS at 1200 regardless of useMssFix.
            sb.append("tun-mtu 1300\n");
            sb.append("mssfix 1200\n");
        }
        
        if (useObfuscation) {
            sb.append("scramble obfuscate\n");
        }
        
        // The bare mssfix line is skipped when small packets already wrote one, so at most one
        // mssfix line appears.
        if (useMssFix && !useSmallPackets) {
            sb.append("mssfix\n");
        }
        
        return sb.toString();
    }

    public static class Builder {
        private Protocol protocol = Protocol.OPENVPN;
        private EncryptionLevel encryptionLevel = EncryptionLevel.HIGH;
        private boolean useTcp = false;
        private int port = 1194;
        private boolean useSmallPackets = false;
        private boolean useObfuscation = false;
        private boolean useMssFix = true;

        public Builder setProtocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setEncryptionLevel(EncryptionLevel encryptionLevel) {
            this.encryptionLevel = encryptionLevel;
            return this;
        }

        public Builder setUseTcp(boolean useTcp) {
            this.useTcp = useTcp;
            return this;
        }

        public Builder setPort(int port) {
            // Not range-checked; the value goes straight into the "port" line.
            this.port = port;
            return this;
        }

        public Builder setUseSmallPackets(boolean useSmallPackets) {
            this.useSmallPackets = useSmallPackets;
            return this;
        }

        public Builder setUseObfuscation(boolean useObfuscation) {
            this.useObfuscation = useObfuscation;
            return this;
        }

        public Builder setUseMssFix(boolean useMssFix) {
            this.useMssFix = useMssFix;
            return this;
        }

        /**
         * Each call makes a new snapshot, so one Builder can produce several configs. Null
         * protocol or level is accepted, but a null level makes getConfigString throw
         * NullPointerException.
         */
        public ProtocolConfig build() {
            return new ProtocolConfig(this);
        }
    }
}
