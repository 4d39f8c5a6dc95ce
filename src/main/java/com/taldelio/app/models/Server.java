/*
 * Holds one VPN server entry. The entry can be read from JSON by Gson, passed between Android
 * components as a Parcel, or assembled in code through the nested Builder. Loosely typed JSON
 * values for port, ping, load, premium and recommended land in raw fields, and their getters
 * convert them on first read into transient typed fields that then act as a cache. writeToParcel
 * writes through those getters, and the Parcel constructor reads the same values back in exactly
 * the same order; the raw fields, type and localPing are not carried. Protocol checks all go
 * through getVpnType, and several getters substitute fixed defaults for null or non-positive
 * values.
 */
package com.taldelio.app.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server model с поддержкой Parcelable
 */
public class Server implements Parcelable {

    /**
     * The Parcelable contract needs this static CREATOR. createFromParcel hands the Parcel to the
     * protected constructor, which has to read values in the order writeToParcel wrote them.
     */
    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    /**
     * Sole key for equals and hashCode; a null id makes an instance equal only to itself.
     */
    @Expose
    private String id;

    @Expose
    private String name;
    @Expose
    @SerializedName("name_cn")
    private String nameCn;
    private String type;
    @Expose
    private String location;
    @Expose
    private String country;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    private String city;
    @Expose
    private String host;
    @Expose
    private String ip;
    @Expose
    private String protocol;
    // Raw port value from JSON, parsed lazily in getPort()
    @Expose
    @SerializedName("port")
    private String portString;
    /**
     * Typed cache for portString. Gson skips transient fields, so this is filled only by getPort,
     * setPort, the Builder or the Parcel constructor. A value of 0 means getPort will still try
     * portString.
     */
    private transient int port;
    @Expose
    private String config;
    // Raw load value from JSON, parsed lazily in getLoad()
    @Expose
    @SerializedName("load")
    private String loadString;
    /**
     * Typed cache for loadString; 0 means getLoad will still try the string.
     */
    private transient int load;
    /**
     * Declared as Object because the JSON value may be a boolean, a number or a string, under the
     * key "premium" or "is_premium". isPremium interprets it at most once.
     */
    @Expose
    @SerializedName(value = "premium", alternate = {"is_premium"})
    private Object premiumRaw;
    private transient boolean premium;
    /**
     * Becomes true once premiumRaw has been interpreted, or up front in the Builder and Parcel
     * constructors. From then on isPremium returns premium without looking at premiumRaw.
     */
    private transient boolean premiumParsed = false;
    // Raw ping value from JSON, parsed lazily in getPing()
    @Expose
    @SerializedName("ping")
    private String pingString;
    /**
     * Typed cache for pingString; 0 means getPing will still try the string.
     */
    private transient int ping;
    @Expose
    @SerializedName("recommended")
    private String recommendedString;
    /**
     * Only isRecommended and setRecommended change this. isRecommended only ever moves it from
     * false to true.
     */
    private transient boolean recommended;
    @Expose
    private boolean favorite;
    @Expose
    private ServerStats stats;
    @Expose
    @SerializedName("hysteria2_port_range")
    private String hysteria2PortRange;
    /**
     * Kept when the JSON lacks the key, because Gson builds through the no-arg constructor.
     * getVpnType lower-cases whatever is stored.
     */
    @Expose
    @SerializedName("vpn_type")
    private String vpnType = "openvpn";
    @Expose
    @SerializedName("icon_url")
    private String iconUrl; // icon URL from API
    /**
     * Starts at -1 and changes only through setLocalPing. It is transient and not parcelled, so a
     * copy rebuilt from a Parcel is back at -1.
     */
    private transient int localPing = -1;

    // Hysteria 2
    @Expose
    @SerializedName("hysteria2_password")
    private String hysteria2Password;
    /**
     * Zero or less makes getHysteria2Port return getPort instead.
     */
    @Expose
    @SerializedName("hysteria2_port")
    private int hysteria2Port;
    /**
     * Null or empty makes getHysteria2Sni return host instead.
     */
    @Expose
    @SerializedName("hysteria2_sni")
    private String hysteria2Sni;
    @Expose
    @SerializedName("hysteria2_up_mbps")
    private int hysteria2UpMbps;
    @Expose
    @SerializedName("hysteria2_down_mbps")
    private int hysteria2DownMbps;

    // VLESS + XHTTP + Reality specific fields
    @Expose
    @SerializedName("vless_uuid")
    private String vlessUuid;

    @Expose
    @SerializedName("vless_public_key")
    private String vlessPublicKey;

    @Expose
    @SerializedName("vless_short_id")
    private String vlessShortId;

    @Expose
    @SerializedName("vless_sni")
    private String vlessSni;

    @Expose
    @SerializedName("vless_flow")
    private String vlessFlow;

    @Expose
    @SerializedName("vless_url")
    private String vlessUrl;

    /**
     * Null is reported as "tcp" by getVlessTransport, and so shown as TCP in getDisplayProtocol.
     */
    @Expose
    @SerializedName("vless_transport")
    private String vlessTransport;

    @Expose
    @SerializedName("vless_ws_path")
    private String vlessWsPath;

    @Expose
    @SerializedName("vless_ws_host")
    private String vlessWsHost;

    @Expose
    @SerializedName("xhttp_path")
    private String xhttpPath;

    @Expose
    @SerializedName("xhttp_host")
    private String xhttpHost;

    // VPN network fields
    @Expose
    private String vpnAddress = "10.8.0.2";

    @Expose
    private int vpnPrefix = 24;

    @Expose
    private String dnsServer = "8.8.8.8";

    // Connection limits
    @Expose
    @SerializedName("active_connections")
    private Integer activeConnections = 0;

    /**
     * 200 is also the fallback in getMaxConnections (for null and values of zero or less) and in
     * getConnectionStatus (for null).
     */
    @Expose
    @SerializedName("max_connections")
    private Integer maxConnections = 200; // default if not specified

    /**
     * Null reads as 0 through the getter and is written to a Parcel as 0.
     */
    @Expose
    @SerializedName("region_online_count")
    private Integer regionOnlineCount = 0;

    @Expose
    @SerializedName("region_total_connections")
    private Integer regionTotalConnections = 0;

    // Speed limits from server
    @Expose
    @SerializedName("default_speed_limit")
    private Integer defaultSpeedLimit = null; // null = use defaults

    /**
     * Null or non-positive is reported as 2 by getReducedSpeedLimit.
     */
    @Expose
    @SerializedName("reduced_speed_limit")
    private Integer reducedSpeedLimit = null; // null = use defaults

    /**
     * Unlike the two limits above, the getter falls back to 250 only for null; zero or negative
     * values are returned as stored. A Parcel round trip turns zero or less into null.
     */
    @Expose
    @SerializedName("speed_limit_threshold_gb")
    private Integer speedLimitThresholdGb = 250; // GB

    /**
     * Gson builds instances through this constructor, so field initial values stay in place for
     * keys absent from the JSON. premiumParsed stays false, so isPremium will interpret
     * premiumRaw.
     */
    public Server() { }

    /**
     * Sets ping directly and leaves every raw JSON field null, so the lazy getters return the
     * typed values as they are.
     */
    public Server(String name, String location, int ping) {
        this.name = name;
        this.location = location;
        this.ping = ping;
        this.favorite = false;
        this.recommended = false;
    }

    /**
     * Copies the builder's typed values straight into the transient fields and leaves the raw JSON
     * fields null. Fields the Builder has no setter for, such as iconUrl, hysteria2PortRange and
     * the connection counts, keep their field initial values. For example, maxConnections stays
     * 200.
     */
    private Server(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.nameCn = builder.nameCn;
        this.location = builder.location;
        this.countryCode = builder.countryCode;
        this.city = builder.city;
        this.country = builder.country;
        this.host = builder.host;
        this.port = builder.port;
        this.protocol = builder.protocol;
        this.ip = builder.ip;
        this.config = builder.config;
        this.ping = builder.ping;
        this.load = builder.load;
        this.premium = builder.premium;
        this.premiumParsed = true;
        this.favorite = builder.favorite;
        this.recommended = builder.recommended;
        this.stats = builder.stats;

        this.vpnAddress = builder.vpnAddress;
        this.vpnPrefix = builder.vpnPrefix;
        this.dnsServer = builder.dnsServer;
        this.vpnType = builder.vpnType;
        this.vlessUuid = builder.vlessUuid;
        this.vlessPublicKey = builder.vlessPublicKey;
        this.vlessShortId = builder.vlessShortId;
        this.vlessSni = builder.vlessSni;
        this.vlessFlow = builder.vlessFlow;
        this.vlessUrl = builder.vlessUrl;
        this.vlessTransport = builder.vlessTransport;
        this.vlessWsPath = builder.vlessWsPath;
        this.vlessWsHost = builder.vlessWsHost;
        this.xhttpPath = builder.xhttpPath;
        this.xhttpHost = builder.xhttpHost;
        this.hysteria2Password = builder.hysteria2Password;
        this.hysteria2Port = builder.hysteria2Port;
        this.hysteria2Sni = builder.hysteria2Sni;
        this.hysteria2UpMbps = builder.hysteria2UpMbps;
        this.hysteria2DownMbps = builder.hysteria2DownMbps;

        // Speed limits from builder
        this.defaultSpeedLimit = builder.defaultSpeedLimit;
        this.reducedSpeedLimit = builder.reducedSpeedLimit;
        this.speedLimitThresholdGb = builder.speedLimitThresholdGb;
    }

    /**
     * Rebuilds an instance from the exact sequence writeToParcel produces. Adding, removing or
     * moving a value in one method without the other shifts every later read. Values the writer
     * does not carry, such as the raw JSON strings, type and localPing, come back as their field
     * initial values.
     */
    protected Server(Parcel in) {
        id = in.readString();
        name = in.readString();
        nameCn = in.readString();
        location = in.readString();
        countryCode = in.readString();
        city = in.readString();
        country = in.readString();
        host = in.readString();
        port = in.readInt();
        protocol = in.readString();
        ip = in.readString();
        config = in.readString();
        ping = in.readInt();
        load = in.readInt();

        premium = in.readBoolean();
        premiumParsed = true; // Mark as parsed since we just read it
        android.util.Log.d("Server", "readFromParcel: " + name + " premium=" + premium);

        favorite = in.readBoolean();
        recommended = in.readBoolean();
        // A null stats is written as a null marker and read back as null; the class loader lets
        // the Parcel build ServerStats.
        stats = in.readParcelable(ServerStats.class.getClassLoader());

        // Network fields
        vpnAddress = in.readString();
        vpnPrefix = in.readInt();
        dnsServer = in.readString();
        vpnType = in.readString();

        // VLESS fields
        vlessUuid = in.readString();
        vlessPublicKey = in.readString();
        vlessShortId = in.readString();
        vlessSni = in.readString();
        vlessFlow = in.readString();
        vlessUrl = in.readString();
        vlessTransport = in.readString();
        vlessWsPath = in.readString();
        vlessWsHost = in.readString();

        // Read active connections
        activeConnections = in.readInt();
        // The writer already replaced a null maximum with 200 and null counts with 0, so these
        // boxed fields come back non-null.
        maxConnections = in.readInt();

        // Read region stats
        regionOnlineCount = in.readInt();
        regionTotalConnections = in.readInt();

        // Read speed limits; non-positive values mean "not set"
        int defaultLimit = in.readInt();
        int reducedLimit = in.readInt();
        int threshold = in.readInt();
        // Example: a written 0 or -3 reads back as null, so getDefaultSpeedLimit reports 5 and
        // getReducedSpeedLimit reports 2. A written 8 stays 8.
        this.defaultSpeedLimit = defaultLimit > 0 ? defaultLimit : null;
        this.reducedSpeedLimit = reducedLimit > 0 ? reducedLimit : null;
        // Null here makes getSpeedLimitThresholdGb report 250, so a stored threshold of 0 does not
        // survive the round trip.
        this.speedLimitThresholdGb = threshold > 0 ? threshold : null;
        android.util.Log.d("Server", "readFromParcel: " + name + " speedLimits read: default=" + defaultLimit +
              ", reduced=" + reducedLimit + ", threshold=" + threshold);

        // These trailing values follow the speed limits in writeToParcel as well. A new value must
        // go at the same position in both methods.
        xhttpPath = in.readString();
        xhttpHost = in.readString();
        hysteria2Password = in.readString();
        hysteria2Port = in.readInt();
        hysteria2Sni = in.readString();
        hysteria2UpMbps = in.readInt();
        hysteria2DownMbps = in.readInt();
        iconUrl = in.readString();
        hysteria2PortRange = in.readString();
    }

    @Override
    public int describeContents() {
        // None of the written values is a file descriptor, so there are no special contents to
        // flag.
        return 0;
    }

    /**
     * Port, ping and load are written through their getters, so a value still held only in
     * portString, pingString or loadString is parsed before it is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(nameCn);
        dest.writeString(location);
        dest.writeString(countryCode);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(host);
        dest.writeInt(getPort());
        dest.writeString(protocol);
        dest.writeString(ip);
        dest.writeString(config);
        dest.writeInt(getPing());
        dest.writeInt(getLoad());

        // Uses isPremium() to ensure lazy parsing has occurred before writing
        boolean premiumToWrite = isPremium();
        android.util.Log.d("Server", "writeToParcel: " + name + " premium=" + premiumToWrite +
              " premiumParsed=" + premiumParsed + " premiumRaw=" + premiumRaw);
        dest.writeBoolean(premiumToWrite);

        dest.writeBoolean(favorite);
        // Uses isRecommended rather than the field, so a pending recommendedString is resolved
        // before writing.
        dest.writeBoolean(isRecommended());
        // Passing flags on lets ServerStats apply the same write flags to its own contents.
        dest.writeParcelable(stats, flags);
        dest.writeString(vpnAddress);
        dest.writeInt(vpnPrefix);
        dest.writeString(dnsServer);
        dest.writeString(vpnType);
        dest.writeString(vlessUuid);
        dest.writeString(vlessPublicKey);
        dest.writeString(vlessShortId);
        dest.writeString(vlessSni);
        dest.writeString(vlessFlow);
        dest.writeString(vlessUrl);
        dest.writeString(vlessTransport);
        dest.writeString(vlessWsPath);
        dest.writeString(vlessWsHost);

        // Write active connections
        dest.writeInt(activeConnections != null ? activeConnections : 0);
        // writeInt takes a primitive, and unboxing a null Integer would throw. That is why each
        // boxed count gets a fallback here, and the reader relies on these exact fallbacks.
        dest.writeInt(maxConnections != null ? maxConnections : 200);

        // Write region stats
        dest.writeInt(regionOnlineCount != null ? regionOnlineCount : 0);
        dest.writeInt(regionTotalConnections != null ? regionTotalConnections : 0);

        // Write speed limits; 0 means "not set"
        int defaultLimitToWrite = defaultSpeedLimit != null ? defaultSpeedLimit : 0;
        int reducedLimitToWrite = reducedSpeedLimit != null ? reducedSpeedLimit : 0;
        int thresholdToWrite = speedLimitThresholdGb != null ? speedLimitThresholdGb : 0;
        android.util.Log.d("Server", "writeToParcel: " + name + " speedLimits write: default=" + defaultLimitToWrite +
              ", reduced=" + reducedLimitToWrite +
              ", threshold=" + thresholdToWrite +
              " (raw: " + defaultSpeedLimit + "/" + reducedSpeedLimit + "/" + speedLimitThresholdGb + ")");
        // A 0 here stands for null. The Parcel constructor maps any value of zero or less back to
        // null.
        dest.writeInt(defaultLimitToWrite);
        dest.writeInt(reducedLimitToWrite);
        dest.writeInt(thresholdToWrite);

        dest.writeString(xhttpPath);
        dest.writeString(xhttpHost);
        dest.writeString(hysteria2Password);
        dest.writeInt(hysteria2Port);
        dest.writeString(hysteria2Sni);
        dest.writeInt(hysteria2UpMbps);
        dest.writeInt(hysteria2DownMbps);
        dest.writeString(iconUrl);
        dest.writeString(hysteria2PortRange);
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameCn() {
        return nameCn;
    }

    public String getLocation() {
        return location;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHost() {
        return host;
    }

    /**
     * Alias of getHost; both read host, and setHost and setHostname both write it.
     */
    public String getHostname() {
        return host;
    }

    public String getIp() {
        return ip;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Hysteria 2 is checked before VLESS. Example: a VLESS server with transport "ws" gives "VLESS
     * + Reality (WS)", and a null transport gives "VLESS + Reality (TCP)". Any other type returns
     * protocol, which may be null.
     */
    public String getDisplayProtocol() {
        if (isHysteria2()) return "Hysteria 2 (UDP/QUIC)";
        if (isVless()) return "VLESS + Reality (" + getVlessTransport().toUpperCase() + ")";
        return protocol;
    }

    /**
     * Resolves portString while port is still 0, then caches the result. Example: "443" gives 443,
     * and "443/udp" fails to parse and gives 1194. With portString null and nothing set, it
     * returns 0. A parsed "0" leaves port at 0, so the string is parsed again on each call.
     */
    public int getPort() {
        // Parse port from string if needed
        if (port == 0 && portString != null) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                port = 1194; // default VPN port
            }
        }
        return port;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Example: "45 ms" is cleaned to "45" and gives 45, while "n/a" cleans to an empty string and
     * leaves 0. A digit run too long for an int throws and resets ping to 0. Because the guard
     * tests ping == 0, a zero result is recomputed on every call.
     */
    public int getPing() {
        // Parse ping from string if needed
        if (ping == 0 && pingString != null && !pingString.isEmpty()) {
            try {
                // Keep only digits
                String cleanPing = pingString.replaceAll("[^0-9]", "");
                if (!cleanPing.isEmpty()) {
                    ping = Integer.parseInt(cleanPing);
                }
            } catch (NumberFormatException e) {
                ping = 0;
            }
        }
        return ping;
    }

    /**
     * Parses as a float and truncates toward zero. Example: "73.9" gives 73 and "0.5" gives 0, and
     * a non-numeric string also gives 0. As with getPing, a 0 result means the string is parsed
     * again on later calls.
     */
    public int getLoad() {
        // Parse load from string if needed
        if (load == 0 && loadString != null) {
            try {
                load = (int) Float.parseFloat(loadString);
            } catch (NumberFormatException e) {
                load = 0;
            }
        }
        return load;
    }

    /**
     * Lazily parses the raw premium value.
     * Accepts Boolean true, number 1, or String "1" / "true".
     */
    public boolean isPremium() {
        // This is checked before the cached flag. A Hysteria 2 server therefore reports premium
        // whatever setPremium, the Builder or the raw JSON value says.
        if (isHysteria2()) return true; // Hysteria 2 servers are always premium
        if (!premiumParsed && premiumRaw != null) {
            // The flag is set before interpretation. A raw value of another type, or one matching
            // none of the accepted forms, leaves premium unchanged and is never retried.
            premiumParsed = true;
            android.util.Log.d("Server", "Parsing premium field for " + name + ": type=" + premiumRaw.getClass().getSimpleName() + ", value=" + premiumRaw);

            if (premiumRaw instanceof Boolean) {
                premium = (Boolean) premiumRaw;
            } else if (premiumRaw instanceof Number) {
                // Gson reads a JSON number into an Object field as a Double, so 1 arrives as 1.0
                // and counts as premium; 0 and 2 do not.
                premium = ((Number) premiumRaw).intValue() == 1;
            } else if (premiumRaw instanceof String) {
                String premiumStr = (String) premiumRaw;
                // Example: "1", "true" and "TRUE" give true; "yes" and "01" give false.
                premium = "1".equals(premiumStr) || "true".equalsIgnoreCase(premiumStr);
            }

            android.util.Log.d("Server", "Parsed premium for " + name + ": " + premium);
        }
        return premium;
    }

    /**
     * Lazily parses the raw recommended value.
     * Accepts String "1" / "true".
     */
    public boolean isRecommended() {
        // Parse recommended from String if recommended field is still false and recommendedString is set
        if (!recommended && recommendedString != null) {
            // Runs only while recommended is false, so a true value stays true. A
            // recommendedString of "0" or "no" leaves it false, and the string is checked again on
            // the next call.
            recommended = "1".equals(recommendedString) ||
                             "true".equalsIgnoreCase(recommendedString);
        }
        return recommended;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public ServerStats getStats() {
        return stats;
    }

    public int getLocalPing() { return localPing; }
    public void setLocalPing(int localPing) { this.localPing = localPing; }


    // =========================================================================
    // VPN / Network Getters
    // =========================================================================

    public String getVpnAddress() {
        return vpnAddress;
    }

    public int getVpnPrefix() {
        return vpnPrefix;
    }

    /**
     * Get VPN type in lower case.
     * Defaults to "openvpn" when not set.
     */
    public String getVpnType() {
        // Lower-casing lets "VLESS" or "Hysteria2" from the API match isVless and isHysteria2. A
        // null type gives "openvpn", which matches neither.
        return vpnType != null ? vpnType.toLowerCase() : "openvpn";
    }

    // =========================================================================
    // VLESS + XHTTP + Reality Getters
    // =========================================================================

    /** Check if server uses VLESS protocol */
    public boolean isVless() {
        return "vless".equals(getVpnType());
    }

    /**
     * Besides choosing the protocol, this makes isPremium return true. getType therefore reports
     * "premium" unless setType has given an explicit type.
     */
    public boolean isHysteria2() {
        return "hysteria2".equals(getVpnType());
    }

    public String getHysteria2Password() {
        return hysteria2Password;
    }

    /**
     * Example: with hysteria2Port 0 and portString "8443", this returns 8443 by way of getPort.
     */
    public int getHysteria2Port() {
        // Hysteria 2 uses its own port, falling back to the server port
        return hysteria2Port > 0 ? hysteria2Port : getPort();
    }

    public String getHysteria2Sni() {
        // An empty hysteria2Sni counts as unset. The fallback host may itself be null.
        return (hysteria2Sni != null && !hysteria2Sni.isEmpty()) ? hysteria2Sni : host;
    }

    public int getHysteria2UpMbps() { return hysteria2UpMbps; }

    public int getHysteria2DownMbps() { return hysteria2DownMbps; }

    public String getVlessUuid() {
        return vlessUuid;
    }

    public String getVlessPublicKey() {
        return vlessPublicKey;
    }

    public String getVlessShortId() {
        return vlessShortId;
    }

    public String getVlessSni() {
        return vlessSni;
    }

    public String getVlessFlow() {
        return vlessFlow;
    }

    public String getVlessUrl() {
        return vlessUrl;
    }

    /**
     * Get VLESS transport type
     * Defaults to "tcp"
     */
    public String getVlessTransport() {
        return vlessTransport != null ? vlessTransport : "tcp";
    }

    public String getVlessWsPath() {
        return vlessWsPath;
    }

    public String getVlessWsHost() {
        return vlessWsHost;
    }

    public String getXhttpPath() {
        return xhttpPath;
    }

    public String getXhttpHost() {
        return xhttpHost;
    }

    // =========================================================================
    // Active Connections Getters
    // =========================================================================

    /**
     * Get active connections count for this server (Server-specific)
     * @return number of active connections
     */
    public int getActiveConnections() {
        // Null reads as 0, the same value writeToParcel writes for it.
        return activeConnections != null ? activeConnections : 0;
    }

    /**
     * Set active connections count for this server
     * @param count number of active connections
     */
    public void setActiveConnections(int count) {
        // Boxes the int, so a later read never sees null unless Gson or another path stores one.
        this.activeConnections = count;
    }

    /**
     * Get maximum allowed connections for this server
     * @return max connections (default: 200)
     */
    public int getMaxConnections() {
        // Null, zero or negative maps to 200, for example 0 gives 200.
        return maxConnections != null && maxConnections > 0 ? maxConnections : 200;
    }

    /**
     * Set maximum connections for this server
     * @param max maximum allowed connections
     */
    public void setMaxConnections(int max) {
        this.maxConnections = max;
    }

    /**
     * Get connection status display (e.g., "3/200")
     * @return formatted connection status
     */
    public String getConnectionStatus() {
        // Example: 3 active with a null maximum gives "3/200". Unlike getMaxConnections, a stored
        // 0 or negative maximum is shown as stored, so a maximum of 0 gives "3/0".
        int active = activeConnections != null ? activeConnections : 0;
        int max = maxConnections != null ? maxConnections : 200;
        return active + "/" + max;
    }

    /**
     * Get region online count
     * @return number of clients online in the region
     */
    public int getRegionOnlineCount() {
        return regionOnlineCount != null ? regionOnlineCount : 0;
    }

    /**
     * Set region online count
     * @param count online clients in the region
     */
    public void setRegionOnlineCount(int count) {
        this.regionOnlineCount = count;
    }

    /**
     * Get region total connections capacity
     * @return total connection capacity of the region
     */
    public int getRegionTotalConnections() {
        return regionTotalConnections != null ? regionTotalConnections : 0;
    }

    /**
     * Set region total connections capacity
     * @param total total connection capacity of the region
     */
    public void setRegionTotalConnections(int total) {
        this.regionTotalConnections = total;
    }

    public void setType(String type) { this.type = type; }

    /**
     * An explicit type from setType wins. Otherwise the type follows isPremium, so a Hysteria 2
     * server with no type set reports "premium".
     */
    public String getType() {
        if (this.type != null) return this.type;
        return isPremium() ? "premium" : "free";
    }

    /**
     * Inverse of isPremium, so it also triggers the one-time parsing of premiumRaw.
     */
    public boolean isFree() {
        return !isPremium();
    }

    // =========================================================================
    // Speed Limit Getters/Setters
    // =========================================================================

    /**
     * Get default speed limit from server config
     * Returns 5 if not set or not positive
     * @return speed limit
     */
    public int getDefaultSpeedLimit() {
        if (defaultSpeedLimit != null && defaultSpeedLimit > 0) {
            return defaultSpeedLimit;
        }
        return 5; // Default: 5
    }

    /**
     * Stores any int. For example, 0 or -1 is stored, reported by the getter as 5, and written to
     * a Parcel as 0.
     */
    public void setDefaultSpeedLimit(int limit) {
        this.defaultSpeedLimit = limit;
    }

    /**
     * Get reduced speed limit from server config
     * Returns 2 if not set or not positive
     * @return speed limit
     */
    public int getReducedSpeedLimit() {
        if (reducedSpeedLimit != null && reducedSpeedLimit > 0) {
            return reducedSpeedLimit;
        }
        return 2; // Default reduced limit: 2
    }

    public void setReducedSpeedLimit(int limit) {
        this.reducedSpeedLimit = limit;
    }

    /**
     * Get speed limit threshold in GB from server config
     * Returns 250 if not set
     * @return threshold in GB
     */
    public int getSpeedLimitThresholdGb() {
        // Only null falls back. A stored 0 or -5 is returned as is, unlike the default and reduced
        // limit getters.
        if (speedLimitThresholdGb != null) {
            return speedLimitThresholdGb;
        }
        return 250; // Default: 250 GB
    }

    /**
     * A value of zero or less set here is returned by the getter, but becomes null after a Parcel
     * round trip, which the getter then reports as 250.
     */
    public void setSpeedLimitThresholdGb(int threshold) {
        this.speedLimitThresholdGb = threshold;
    }



    // Setters
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Writes the same host field as setHost.
     */
    public void setHostname(String host) {
        this.host = host;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setProtocol(String protocol) { this.protocol = protocol; }

    /**
     * Setting 0 lets the next getPort call parse portString again if it is set.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Setting 0 lets the next getPing call parse pingString again if it is set.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    /**
     * Does not change premiumParsed. A Hysteria 2 server still reports premium from isPremium
     * whatever is set here.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setStats(ServerStats stats) {
        this.stats = stats;
    }

    // Network Setters
    public void setVpnAddress(String vpnAddress) {
        this.vpnAddress = vpnAddress;
    }

    public void setVpnPrefix(int vpnPrefix) {
        this.vpnPrefix = vpnPrefix;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    /**
     * Case does not matter to the readers, because getVpnType lower-cases the value; null reads
     * back as "openvpn".
     */
    public void setVpnType(String vpnType) {
        this.vpnType = vpnType;
    }

    // VLESS Setters
    public void setVlessUuid(String vlessUuid) {
        this.vlessUuid = vlessUuid;
    }

    public void setVlessPublicKey(String vlessPublicKey) {
        this.vlessPublicKey = vlessPublicKey;
    }

    public void setVlessShortId(String vlessShortId) {
        this.vlessShortId = vlessShortId;
    }

    public void setVlessSni(String vlessSni) {
        this.vlessSni = vlessSni;
    }

    public void setVlessFlow(String vlessFlow) {
        this.vlessFlow = vlessFlow;
    }

    public void setVlessUrl(String vlessUrl) {
        this.vlessUrl = vlessUrl;
    }

    public void setVlessTransport(String vlessTransport) {
        this.vlessTransport = vlessTransport;
    }

    public void setVlessWsPath(String vlessWsPath) {
        this.vlessWsPath = vlessWsPath;
    }

    public void setVlessWsHost(String vlessWsHost) {
        this.vlessWsHost = vlessWsHost;
    }

    public void setXhttpPath(String xhttpPath) {
        this.xhttpPath = xhttpPath;
    }

    public void setXhttpHost(String xhttpHost) {
        this.xhttpHost = xhttpHost;
    }

    public void setHysteria2Password(String hysteria2Password) { this.hysteria2Password = hysteria2Password; }
    public void setHysteria2Port(int hysteria2Port) { this.hysteria2Port = hysteria2Port; }
    public void setHysteria2Sni(String hysteria2Sni) { this.hysteria2Sni = hysteria2Sni; }
    public void setHysteria2UpMbps(int hysteria2UpMbps) { this.hysteria2UpMbps = hysteria2UpMbps; }
    public void setHysteria2DownMbps(int hysteria2DownMbps) { this.hysteria2DownMbps = hysteria2DownMbps; }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getHysteria2PortRange() {
        return hysteria2PortRange;
    }

    public void setHysteria2PortRange(String hysteria2PortRange) {
        this.hysteria2PortRange = hysteria2PortRange;
    }

    /**
     * Only id is compared, so two entries with the same id but different hosts or settings are
     * equal. The getClass check keeps subclasses unequal to a plain Server.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Server server = (Server) o;
        return id != null && id.equals(server.id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids hash the same, and every null-id instance hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builder pattern for Server with fluent API
     */
    public static class Builder {
        /**
         * The Builder starts from the same network defaults as Server's field initializers, plus
         * speed limits of 5, 2 and 250. Every built Server therefore has non-null limits. Each
         * setter returns this for chaining, and build can be called repeatedly, each call giving a
         * new Server from the current values.
         */
        private String id;
        private String name;
        private String nameCn;
        private String location;
        private String countryCode;
        private String city;
        private String country;
        private String host;
        private String ip;
        private String protocol;
        /**
         * Copied into Server's transient port, so getPort returns it directly unless it is 0.
         */
        private int port;
        private String config;
        private int ping;
        private int load;
        /**
         * Copied into premium with premiumParsed set true, so isPremium returns it as is except
         * for Hysteria 2 servers.
         */
        private boolean premium;
        private boolean favorite;
        private boolean recommended;
        private ServerStats stats;

        // Network defaults
        private String vpnAddress = "10.8.0.2";
        private int vpnPrefix = 24;
        private String dnsServer = "8.8.8.8";
        private String vpnType = "openvpn";

        // VLESS Specific
        private String vlessUuid;
        private String vlessPublicKey;
        private String vlessShortId;
        private String vlessSni;
        private String vlessFlow;
        private String vlessUrl;
        private String vlessTransport;
        private String vlessWsPath;
        private String vlessWsHost;
        private String xhttpPath;
        private String xhttpHost;
        private String hysteria2Password;
        private int hysteria2Port;
        private String hysteria2Sni;
        private int hysteria2UpMbps;
        private int hysteria2DownMbps;

        // Speed limits
        private int defaultSpeedLimit = 5;      // default limit
        private int reducedSpeedLimit = 2;      // default reduced limit
        private int speedLimitThresholdGb = 250; // GB, threshold

        public Builder() {}

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setNameCn(String nameCn) {
            this.nameCn = nameCn;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setConfig(String config) {
            this.config = config;
            return this;
        }

        public Builder setPing(int ping) {
            this.ping = ping;
            return this;
        }

        public Builder setLoad(int load) {
            this.load = load;
            return this;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;
            return this;
        }

        public Builder setFavorite(boolean favorite) {
            this.favorite = favorite;
            return this;
        }

        public Builder setRecommended(boolean recommended) {
            this.recommended = recommended;
            return this;
        }

        public Builder setStats(ServerStats stats) {
            this.stats = stats;
            return this;
        }

        // Network Builders
        public Builder setVpnAddress(String vpnAddress) {
            this.vpnAddress = vpnAddress;
            return this;
        }

        public Builder setVpnPrefix(int vpnPrefix) {
            this.vpnPrefix = vpnPrefix;
            return this;
        }

        public Builder setDnsServer(String dnsServer) {
            this.dnsServer = dnsServer;
            return this;
        }

        public Builder setVpnType(String vpnType) {
            this.vpnType = vpnType;
            return this;
        }

        // VLESS Builders
        public Builder setVlessUuid(String vlessUuid) {
            this.vlessUuid = vlessUuid;
            return this;
        }

        public Builder setVlessPublicKey(String vlessPublicKey) {
            this.vlessPublicKey = vlessPublicKey;
            return this;
        }

        public Builder setVlessShortId(String vlessShortId) {
            this.vlessShortId = vlessShortId;
            return this;
        }

        public Builder setVlessSni(String vlessSni) {
            this.vlessSni = vlessSni;
            return this;
        }

        public Builder setVlessFlow(String vlessFlow) {
            this.vlessFlow = vlessFlow;
            return this;
        }

        public Builder setVlessUrl(String vlessUrl) {
            this.vlessUrl = vlessUrl;
            return this;
        }

        public Builder setVlessTransport(String vlessTransport) {
            this.vlessTransport = vlessTransport;
            return this;
        }

        public Builder setVlessWsPath(String vlessWsPath) {
            this.vlessWsPath = vlessWsPath;
            return this;
        }

        public Builder setVlessWsHost(String vlessWsHost) {
            this.vlessWsHost = vlessWsHost;
            return this;
        }

        public Builder setXhttpPath(String xhttpPath) {
            this.xhttpPath = xhttpPath;
            return this;
        }

        public Builder setXhttpHost(String xhttpHost) {
            this.xhttpHost = xhttpHost;
            return this;
        }

        /**
         * Set default speed limit
         * @param limit speed limit
         * @return builder instance for chaining
         */
        public Builder setDefaultSpeedLimit(int limit) {
            this.defaultSpeedLimit = limit;
            return this;
        }

        /**
         * Set reduced speed limit
         * @param limit speed limit
         * @return builder instance for chaining
         */
        public Builder setReducedSpeedLimit(int limit) {
            this.reducedSpeedLimit = limit;
            return this;
        }

        /**
         * Set speed limit threshold in GB
         * @param threshold threshold in GB
         * @return builder instance for chaining
         */
        public Builder setSpeedLimitThresholdGb(int threshold) {
            this.speedLimitThresholdGb = threshold;
            return this;
        }

        public Builder setHysteria2Password(String hysteria2Password) {
            this.hysteria2Password = hysteria2Password;
            return this;
        }

        public Builder setHysteria2Port(int hysteria2Port) {
            this.hysteria2Port = hysteria2Port;
            return this;
        }

        public Builder setHysteria2Sni(String hysteria2Sni) {
            this.hysteria2Sni = hysteria2Sni;
            return this;
        }

        public Builder setHysteria2UpMbps(int hysteria2UpMbps) {
            this.hysteria2UpMbps = hysteria2UpMbps;
            return this;
        }

        public Builder setHysteria2DownMbps(int hysteria2DownMbps) {
            this.hysteria2DownMbps = hysteria2DownMbps;
            return this;
        }

        /**
         * Builds through the private Server(Builder) constructor, which copies every builder value
         * and marks premium as already parsed.
         */
        public Server build() {
            return new Server(this);
        }
    }
}
