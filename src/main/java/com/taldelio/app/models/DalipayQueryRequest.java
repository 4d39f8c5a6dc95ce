/*
 * Single-field request body: Gson writes the constructor argument under the out_trade_no key, and
 * no getter exposes it.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks for the state of an Alipay/WeChat order by the out_trade_no its creation returned.
 */
public class DalipayQueryRequest {

    @SerializedName("out_trade_no")
    @Expose
    private String outTradeNo;

    public DalipayQueryRequest(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
