/*
 * Gson reads client_secret and publishable_key under "data" into PaymentIntentData. Callers must
 * null-check getData and then each value, since either key may be absent.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a payment intent: what the payment sheet needs. data may be null even when success is
 * true.
 */
public class PaymentIntentResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private PaymentIntentData data;

    public static class PaymentIntentData {
        @SerializedName("client_secret")
        @Expose
        private String clientSecret;

        @SerializedName("publishable_key")
        @Expose
        private String publishableKey;

        public String getClientSecret() { return clientSecret; }
        public String getPublishableKey() { return publishableKey; }
    }

    public PaymentIntentData getData() { return data; }
}
