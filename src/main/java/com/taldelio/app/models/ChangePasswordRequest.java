/*
 * Request body that Gson writes with the snake_case keys current_password, new_password and
 * confirm_password. The three values are fixed at construction and there are no getters, so only
 * serialization reads them.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Password change body. The server checks the current password; nothing here compares the new
 * one with its confirmation.
 */
public class ChangePasswordRequest {

    @SerializedName("current_password")
    @Expose
    private String currentPassword;

    @SerializedName("new_password")
    @Expose
    private String newPassword;

    @SerializedName("confirm_password")
    @Expose
    private String confirmPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword, String confirmPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
