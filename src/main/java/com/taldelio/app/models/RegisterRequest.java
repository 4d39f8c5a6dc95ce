/*
 * Registration body. Without @SerializedName, Gson writes each field under its own name, so the
 * fields are snake_case (confirm_password, device_hash and so on) to make the JSON keys snake_case
 * too. The device arguments match what DeviceUtils produces with generateDeviceHash,
 * getDeviceName, getDeviceType and getDeviceInfo.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;

/**
 * 注册请求实体类
 * The device fields are the same as in LoginRequest.
 */
public class RegisterRequest {

    @Expose
    private String username;

    @Expose
    private String email;

    @Expose
    private String password;

    @Expose
    private String confirm_password;

    @Expose
    private String device_hash; // 设备硬件指纹

    @Expose
    private String device_name; // 设备名称信息

    @Expose
    private String device_type; // 设备类型信息

    /**
     * Declared as Object, so Gson writes it using its runtime type.
     */
    @Expose
    private Object device_info; // 设备详细信息

    /**
     * Values are stored as given; the server checks that the password and its confirmation match.
     */
    public RegisterRequest(String username, String email, String password, String confirmPassword,
                           String deviceHash, String deviceName, String deviceType, Object deviceInfo) {
        // Nothing is checked here. A null argument is stored as is, and Gson by default leaves
        // that key out of the JSON.
        this.username = username;
        this.email = email;
        this.password = password;
        this.confirm_password = confirmPassword;
        this.device_hash = deviceHash;
        this.device_name = deviceName;
        this.device_type = deviceType;
        this.device_info = deviceInfo;
    }
}
