/*
 * Maps a Gson reply carrying a success flag, an optional message and a nested UsdtSettings block
 * with the wallet address, QR code image URL, minimum amount and network name. Neither class has
 * setters, so values come only from deserialization, and getData() returns null when the "data"
 * key is absent.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

public class UsdtSettingsResponse {
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("data")
    private UsdtSettings data;
    
    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public UsdtSettings getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class UsdtSettings {
        @SerializedName("wallet_address")
        private String walletAddress;
        
        @SerializedName("qr_code_url")
        private String qrCodeUrl;
        
        /**
         * Left at 0.0 when the key is missing.
         */
        @SerializedName("min_amount")
        private double minAmount;
        
        @SerializedName("network")
        private String network;

        public String getWalletAddress() {
            return walletAddress;
        }

        public String getQrCodeUrl() {
            return qrCodeUrl;
        }

        public double getMinAmount() {
            return minAmount;
        }

        public String getNetwork() {
            return network;
        }
    }
}
