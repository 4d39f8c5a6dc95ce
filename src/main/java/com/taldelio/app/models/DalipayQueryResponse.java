/*
 * Gson reads the order state into a nested QueryData under "data". A caller must null-check
 * getData before calling isPaid, and only a true paid value means the order is paid.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to an order query. data may be null even when success is true.
 */
public class DalipayQueryResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private QueryData data;

    /**
     * An absent "paid" key reads as false, so the order counts as unpaid.
     */
    public static class QueryData {
        @SerializedName("paid")
        @Expose
        private boolean paid;

        public boolean isPaid() { return paid; }
    }

    public QueryData getData() { return data; }
}
