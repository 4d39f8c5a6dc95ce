/*
 * Lists the supported connection protocols. Each one pairs a string id with Android resource ids
 * for its display name, description and icon, plus a default port. fromId turns a stored or
 * received id back into a constant by scanning values() in declaration order, so if two ids
 * matched, the first one declared would win.
 */
package com.taldelio.app.models;

import com.taldelio.app.R;

/**
 * 连接协议枚举
 */
public enum Protocol {
    /**
     * OpenVPN UDP协议
     */
    OPENVPN_UDP("openvpn_udp", R.string.protocol_openvpn_udp, 
                R.string.protocol_openvpn_udp_desc, R.drawable.ic_protocol_udp, 1194),
    
    /**
     * OpenVPN TCP协议
     */
    OPENVPN_TCP("openvpn_tcp", R.string.protocol_openvpn_tcp, 
                R.string.protocol_openvpn_tcp_desc, R.drawable.ic_protocol_tcp, 443),
    
    /**
     * IKEv2协议
     */
    IKEV2("ikev2", R.string.protocol_ikev2, 
          R.string.protocol_ikev2_desc, R.drawable.ic_protocol_ikev2, 500),
    
    /**
     * WireGuard协议
     */
    WIREGUARD("wireguard", R.string.protocol_wireguard, 
              R.string.protocol_wireguard_desc, R.drawable.ic_protocol_wireguard, 51820);
    
    /**
     * fromId matches against this text, not the constant's name(), so "openvpn_udp" finds
     * OPENVPN_UDP while "OPENVPN_UDP" does not.
     */
    private final String id;
    private final int nameResId;
    private final int descriptionResId;
    private final int iconResId;
    private final int defaultPort;
    
    Protocol(String id, int nameResId, int descriptionResId, int iconResId, int defaultPort) {
        this.id = id;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.iconResId = iconResId;
        this.defaultPort = defaultPort;
    }
    
    /**
     * 根据ID获取协议
     * @param id 协议ID
     * @return 对应的协议枚举，如果没找到则返回OPENVPN_UDP
     */
    public static Protocol fromId(String id) {
        // The comparison is case-sensitive, so "WireGuard" finds nothing. A null id matches no
        // constant either, because equals(null) is false, and both cases fall through to
        // OPENVPN_UDP.
        for (Protocol protocol : values()) {
            if (protocol.getId().equals(id)) {
                return protocol;
            }
        }
        // 默认返回OPENVPN_UDP
        return OPENVPN_UDP;
    }
    
    /**
     * 获取协议默认端口
     */
    public int getDefaultPort() {
        return defaultPort;
    }
    
    /**
     * 获取协议在UI中显示的描述资源ID
     */
    public int getDescriptionResId() {
        return descriptionResId;
    }
    
    /**
     * 获取协议在UI中显示的图标资源ID
     */
    public int getIconResId() {
        return iconResId;
    }
    
    /**
     * 获取协议ID
     */
    public String getId() {
        return id;
    }
    
    /**
     * 获取协议在UI中显示的名称资源ID
     */
    public int getNameResId() {
        return nameResId;
    }
}
