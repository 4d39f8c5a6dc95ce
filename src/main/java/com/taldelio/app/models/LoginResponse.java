/*
 * Gson fills token and user from keys at the top level of the reply, not under "data" as in the
 * other replies; each is null when its key is absent.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a login: on success the session token and the signed-in user, at the top level.
 */
public class LoginResponse extends ApiResponse {

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("user")
    @Expose
    private User user;

    public String getToken() { return token; }
    public User getUser() { return user; }
}
