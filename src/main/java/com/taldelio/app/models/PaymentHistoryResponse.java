/*
 * Gson reads each payment under "data" into a PaymentHistoryItem. Only the status key is mapped,
 * so any other keys in an entry are ignored.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's payments. data is null, not empty, when the key is absent.
 */
public class PaymentHistoryResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private List<PaymentHistoryItem> data;

    public static class PaymentHistoryItem {
        /**
         * Kept as the server sends it, for example "pending", "completed" or "rejected".
         */
        @SerializedName("status")
        @Expose
        private String status;

        /**
         * Null when the entry has no status key.
         */
        public String getStatus() { return status; }
    }

    public List<PaymentHistoryItem> getData() { return data; }
}
