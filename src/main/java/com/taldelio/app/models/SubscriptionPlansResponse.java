/*
 * Gson reads the entries under "data" into SubscriptionPlan objects; check isSuccess and
 * null-check getData before iterating.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The plan list. data is null, not empty, when the key is absent.
 */
public class SubscriptionPlansResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private List<SubscriptionPlan> data;

    public List<SubscriptionPlan> getData() { return data; }
}
