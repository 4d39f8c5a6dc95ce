/*
 * Bundles the data for uploading a payment receipt: the plan, the listed and final amounts,
 * voucher and discount, payment method, the receipt image as a Base64 string, notes and a
 * transaction reference. The constructor sets those nine values. The referral code and balance
 * used are set only afterwards, through setters that clean their input, so they stay null unless
 * those setters are called.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * 支付凭证上传请求模型
 */
public class PaymentReceiptRequest {
    
    private String planId;
    private double amount;
    private double finalAmount;
    private String voucherCode;
    private double discountAmount;
    private String paymentMethod;
    /**
     * Base64 uses four characters for every three bytes of image, so a 300 KB image becomes about
     * 400 KB of text held in this field.
     */
    private String receiptImageBase64;
    private String notes;
    private String transactionReference;

    @SerializedName("referralCode")
    private String referralCode;

    /**
     * Boxed so it can be null, meaning no balance was applied, rather than 0.
     */
    private Double balanceUsed;
    
    public PaymentReceiptRequest(String planId, double amount, double finalAmount, 
                               String voucherCode, double discountAmount, 
                               String paymentMethod, String receiptImageBase64, 
                               String notes, String transactionReference) {
        this.planId = planId;
        this.amount = amount;
        this.finalAmount = finalAmount;
        this.voucherCode = voucherCode;
        this.discountAmount = discountAmount;
        this.paymentMethod = paymentMethod;
        this.receiptImageBase64 = receiptImageBase64;
        this.notes = notes;
        this.transactionReference = transactionReference;
    }

    public void setBalanceUsed(double value) {
        // 4.0 is kept, while 0, negative values and NaN all store null, since none of them passes
        // the greater-than-zero test.
        this.balanceUsed = value > 0 ? value : null;
    }

    public void setReferralCode(String code) {
        // A code of "  X9  " is stored as "X9"; null, empty or all-space codes store null.
        this.referralCode = (code == null || code.trim().isEmpty()) ? null : code.trim();
    }
    
    // Getters
    public String getPlanId() { return planId; }
    public double getAmount() { return amount; }
    public double getFinalAmount() { return finalAmount; }
    public String getVoucherCode() { return voucherCode; }
    public double getDiscountAmount() { return discountAmount; }
    public String getPaymentMethod() { return paymentMethod; }
    public String getReceiptImageBase64() { return receiptImageBase64; }
    public String getNotes() { return notes; }
    public String getTransactionReference() { return transactionReference; }
    public String getReferralCode() { return referralCode; }
    public Double getBalanceUsed() { return balanceUsed; }
    
    // Setters
    public void setPlanId(String planId) { this.planId = planId; }
    public void setAmount(double amount) { this.amount = amount; }
    public void setFinalAmount(double finalAmount) { this.finalAmount = finalAmount; }
    public void setVoucherCode(String voucherCode) { this.voucherCode = voucherCode; }
    public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public void setReceiptImageBase64(String receiptImageBase64) { this.receiptImageBase64 = receiptImageBase64; }
    public void setNotes(String notes) { this.notes = notes; }
    public void setTransactionReference(String transactionReference) { this.transactionReference = transactionReference; }
}
