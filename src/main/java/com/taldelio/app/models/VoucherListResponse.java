/*
 * Gson reads the vouchers under "data" and an int under "count". A missing count reads as 0 even
 * when the list has entries, so iterate by the list's size.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The vouchers the user can use. data is null, not empty, when the key is absent; count is the
 * server's own number.
 */
public class VoucherListResponse extends ApiResponse {

    @SerializedName("data")
    @Expose
    private List<Voucher> data;

    @SerializedName("count")
    @Expose
    private int count;

    public List<Voucher> getData() { return data; }
    public int getCount() { return count; }
}
