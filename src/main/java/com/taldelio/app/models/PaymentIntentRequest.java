/*
 * Carries a payment amount and currency to the server, with an optional referral code and an
 * amount taken from balance. Both optional values are normalized by their setters, so unusable
 * input becomes null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 支付意向请求实体类
 */
public class PaymentIntentRequest {
    
    @Expose
    private double amount;
    
    @Expose
    private String currency;

    @SerializedName("referralCode")
    private String referralCode;

    @Expose
    @SerializedName("balance_used")
    private Double balanceUsed;
    
    /**
     * 创建支付意向请求对象
     * @param amount 支付金额
     * @param currency 货币类型
     */
    public PaymentIntentRequest(double amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public void setBalanceUsed(double value) {
        // Zero or negative values, for example 0 or -2.5, store null instead, and Gson leaves a
        // null field out of its output unless it is set to serialize nulls.
        this.balanceUsed = value > 0 ? value : null;
    }

    public void setReferralCode(String code) {
        // Trims the code, so " AB12 " becomes "AB12", and turns null or blank input into null.
        this.referralCode = (code == null || code.trim().isEmpty()) ? null : code.trim();
    }
    
    /**
     * 获取金额
     * @return 支付金额
     */
    public double getAmount() {
        return amount;
    }
    
    /**
     * 获取货币类型
     * @return 货币类型
     */
    public String getCurrency() {
        return currency;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public Double getBalanceUsed() {
        return balanceUsed;
    }
    
    /**
     * 设置金额
     * @param amount 支付金额
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }
    
    /**
     * 设置货币类型
     * @param currency 货币类型
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
