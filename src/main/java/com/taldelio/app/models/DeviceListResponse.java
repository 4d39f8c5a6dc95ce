/*
 * Gson reads the list under "data" into Device objects. Each one reuses the fields and getters of
 * DeviceLimitResponse.ConnectedDevice and adds the is_current flag.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's registered devices. data is null, not empty, when the key is absent.
 */
public class DeviceListResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private List<Device> data;

    /**
     * The same device entry as the device-limit reply, plus whether it is the device asking.
     */
    public static class Device extends DeviceLimitResponse.ConnectedDevice {
        /**
         * A missing is_current key reads as false, so DeviceAdapter shows no current-device badge
         * for that entry.
         */
        @SerializedName("is_current")
        @Expose
        private boolean current;

        /**
         * The device id, which is also what a remove request names.
         */
        public String getId() { return getDeviceId(); }
        public boolean isCurrent() { return current; }
    }

    public List<Device> getData() { return data; }
}
