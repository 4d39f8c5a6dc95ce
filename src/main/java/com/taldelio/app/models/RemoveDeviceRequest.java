/*
 * One-field body that Gson writes as device_id; pass the value of DeviceListResponse.Device.getId.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body that names the device to remove from the user's account.
 */
public class RemoveDeviceRequest {

    @SerializedName("device_id")
    @Expose
    private String deviceId;

    public RemoveDeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
