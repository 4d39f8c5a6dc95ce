/*
 * Gson reads the object under "data" into a UserProfile; getData is null when that key is missing.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a profile request, with the profile under "data".
 */
public class UserProfileResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private UserProfile data;

    public UserProfile getData() { return data; }
}
