/*
 * Gson fills the private fields by reflection, so no setters are needed; a reply without a
 * "message" key leaves getMessage returning null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply that carries only a success flag and a message. The other replies with the same two keys
 * extend it and add their own. A missing "success" reads as false.
 */
public class ApiResponse {

    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("message")
    @Expose
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
