/*
 * Builds the body of a payment order request for Gson serialization: a plan id and amount, an
 * optional voucher with its discount, a payment type, and an optional referral code and balance
 * amount. Every constructor fills paymentType with a default value when none is given, and the
 * setters for balance and referral code turn empty input into null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request model for Alipay payment order
 */
public class DalipayOrderRequest {
    
    @SerializedName("planId")
    @Expose
    private String planId;
    
    @SerializedName("amount")
    @Expose
    private double amount;
    
    @SerializedName("voucherCode")
    @Expose
    private String voucherCode;
    
    @SerializedName("discountAmount")
    @Expose
    private double discountAmount;
    
    @SerializedName("paymentType")
    @Expose
    private String paymentType;
    
    @SerializedName("referralCode")
    private String referralCode;
    
    /**
     * Boxed Double so that the value can be null when no balance is applied.
     */
    @SerializedName("balanceUsed")
    @Expose
    private Double balanceUsed;
    
    /**
     * Voucher fields stay unset here: voucherCode is null and discountAmount is 0.
     */
    public DalipayOrderRequest(String planId, double amount) {
        this.planId = planId;
        this.amount = amount;
        this.paymentType = "alipay";
    }
    
    public DalipayOrderRequest(String planId, double amount, String voucherCode, double discountAmount) {
        this.planId = planId;
        this.amount = amount;
        this.voucherCode = voucherCode;
        this.discountAmount = discountAmount;
        this.paymentType = "alipay";
    }
    
    public DalipayOrderRequest(String planId, double amount, String voucherCode, double discountAmount, String paymentType) {
        this.planId = planId;
        this.amount = amount;
        this.voucherCode = voucherCode;
        this.discountAmount = discountAmount;
        // Null falls back to the same default as the shorter constructors; setPaymentType does not
        // apply this fallback.
        this.paymentType = paymentType != null ? paymentType : "alipay";
    }
    
    // Getters
    public String getPlanId() { return planId; }
    public double getAmount() { return amount; }
    public String getVoucherCode() { return voucherCode; }
    public double getDiscountAmount() { return discountAmount; }
    public String getPaymentType() { return paymentType; }
    public Double getBalanceUsed() { return balanceUsed; }
    public String getReferralCode() { return referralCode; }
    
    // Setters
    public void setPlanId(String planId) { this.planId = planId; }
    public void setAmount(double amount) { this.amount = amount; }
    public void setVoucherCode(String voucherCode) { this.voucherCode = voucherCode; }
    public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    public void setBalanceUsed(double balanceUsed) { 
        // Any value of 0 or below is stored as null: 12.5 stays 12.5, while 0 or -3 clears the
        // field.
        this.balanceUsed = balanceUsed > 0 ? balanceUsed : null;
    }
    public void setReferralCode(String referralCode) {
        // Trims the input and stores null for null or whitespace-only text: "  AB12 " becomes
        // "AB12", and "   " becomes null.
        this.referralCode = (referralCode != null && !referralCode.trim().isEmpty()) 
            ? referralCode.trim() : null;
    }
}
