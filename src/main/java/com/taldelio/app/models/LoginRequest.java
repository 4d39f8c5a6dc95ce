package com.taldelio.app.models;

import com.google.gson.annotations.Expose;

/**
 * 登录请求实体类
 */
public class LoginRequest {
    
    @Expose
    private String email;
    
    @Expose
    private String password;
    
    @Expose
    private String device_hash; // 设备硬件指纹
    
    @Expose
    private String device_name; // 设备名称信息
    
    @Expose
    private String device_type; // 设备类型信息
    
    /**
     * Declared as Object, so Gson writes it using its runtime type, such as a Map or a model
     * object.
     */
    @Expose
    private Object device_info; // 设备详细信息
    
    /**
     * 创建登录请求对象
     * @param email 邮箱
     * @param password 密码
     */
    public LoginRequest(String email, String password) {
        // Leaves all four device fields null. By default Gson omits null fields, so the body then
        // holds only email and password.
        this.email = email;
        this.password = password;
    }
    
    /**
     * 创建带硬件指纹、设备名称和设备信息的登录请求对象
     * @param email 邮箱
     * @param password 密码
     * @param deviceHash 设备硬件指纹
     * @param deviceName 设备名称
     * @param deviceType 设备类型
     * @param deviceInfo 设备信息
     */
    public LoginRequest(String email, String password, String deviceHash, String deviceName, String deviceType, Object deviceInfo) {
        // Values are stored as given. Nothing here checks for null, blanks or the device-field
        // format.
        this.email = email;
        this.password = password;
        this.device_hash = deviceHash;
        this.device_name = deviceName;
        this.device_type = deviceType;
        this.device_info = deviceInfo;
    }
    
    /**
     * 获取设备硬件指纹
     * @return 设备硬件指纹
     */
    public String getDeviceHash() {
        return device_hash;
    }
    
    /**
     * 获取设备信息
     * @return 设备信息
     */
    public Object getDeviceInfo() {
        return device_info;
    }
    
    /**
     * 获取设备名称
     * @return 设备名称
     */
    public String getDeviceName() {
        return device_name;
    }
    
    /**
     * 获取设备类型
     * @return 设备类型
     */
    public String getDeviceType() {
        return device_type;
    }
    
    /**
     * 获取邮箱
     * @return 邮箱
     */
    public String getEmail() {
        return email;
    }
    
    /**
     * 获取密码
     * @return 密码
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * 设置设备硬件指纹
     * @param deviceHash 设备硬件指纹
     */
    public void setDeviceHash(String deviceHash) {
        this.device_hash = deviceHash;
    }
    
    /**
     * 设置设备信息
     * @param deviceInfo 设备信息
     */
    public void setDeviceInfo(Object deviceInfo) {
        this.device_info = deviceInfo;
    }
    
    /**
     * 设置设备名称
     * @param deviceName 设备名称
     */
    public void setDeviceName(String deviceName) {
        this.device_name = deviceName;
    }
    
    /**
     * 设置设备类型
     * @param deviceType 设备类型
     */
    public void setDeviceType(String deviceType) {
        this.device_type = deviceType;
    }
    
    /**
     * 设置邮箱
     * @param email 邮箱
     */
    public void setEmail(String email) {
        this.email = email;
    }
    
    /**
     * 设置密码
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
