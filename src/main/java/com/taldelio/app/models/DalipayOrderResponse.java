/*
 * Holds the parsed reply to a payment order request: a success flag, a message and a nested data
 * block with the order identifiers, the payment link and QR code text, and the amounts in several
 * forms. The class only stores what the JSON carried; no helper computes or checks any value, and
 * data is null when the reply has no data key. Setters exist on both levels so callers can build a
 * response by hand.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response model for Alipay payment order
 */
public class DalipayOrderResponse {
    
    @SerializedName("success")
    @Expose
    private boolean success;
    
    @SerializedName("message")
    @Expose
    private String message;
    
    @SerializedName("data")
    @Expose
    private DalipayOrderData data;
    
    /**
     * Order payload; its double fields read 0.0 and testMode reads false when the JSON omits them,
     * so a zero amount can mean a missing key.
     */
    public static class DalipayOrderData {
        @SerializedName("order_id")
        @Expose
        private String orderId;
        
        /**
         * orderId, paymentId and outTradeNo arrive under distinct keys and are stored
         * independently; none is derived from another here.
         */
        @SerializedName("payment_id")
        @Expose
        private String paymentId;
        
        @SerializedName("out_trade_no")
        @Expose
        private String outTradeNo;
        
        /**
         * The link and the QR text are plain strings; nothing here checks that they are present or
         * well formed.
         */
        @SerializedName("pay_url")
        @Expose
        private String payUrl;
        
        @SerializedName("qr_code")
        @Expose
        private String qrCode;
        
        /**
         * The amount fields are stored independently; no conversion between amountUsd, amountCny
         * and exchangeRate happens in this class.
         */
        @SerializedName("amount")
        @Expose
        private double amount;
        
        @SerializedName("amount_usd")
        @Expose
        private double amountUsd;
        
        @SerializedName("amount_cny")
        @Expose
        private double amountCny;
        
        @SerializedName("exchange_rate")
        @Expose
        private double exchangeRate;
        
        /**
         * originalAmount and discountAmount arrive separately, so their difference is not checked
         * against amount here.
         */
        @SerializedName("original_amount")
        @Expose
        private double originalAmount;
        
        @SerializedName("discount_amount")
        @Expose
        private double discountAmount;
        
        @SerializedName("voucher_code")
        @Expose
        private String voucherCode;
        
        /**
         * Flag taken from the server reply; the class attaches no behaviour to it.
         */
        @SerializedName("test_mode")
        @Expose
        private boolean testMode;
        
        // Getters
        public String getOrderId() { return orderId; }
        public String getPaymentId() { return paymentId; }
        public String getOutTradeNo() { return outTradeNo; }
        public String getPayUrl() { return payUrl; }
        public String getQrCode() { return qrCode; }
        public double getAmount() { return amount; }
        public double getAmountUsd() { return amountUsd; }
        public double getAmountCny() { return amountCny; }
        public double getExchangeRate() { return exchangeRate; }
        public double getOriginalAmount() { return originalAmount; }
        public double getDiscountAmount() { return discountAmount; }
        public String getVoucherCode() { return voucherCode; }
        public boolean isTestMode() { return testMode; }
        
        // Setters
        public void setOrderId(String orderId) { this.orderId = orderId; }
        public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
        public void setOutTradeNo(String outTradeNo) { this.outTradeNo = outTradeNo; }
        public void setPayUrl(String payUrl) { this.payUrl = payUrl; }
        public void setQrCode(String qrCode) { this.qrCode = qrCode; }
        public void setAmount(double amount) { this.amount = amount; }
        public void setAmountUsd(double amountUsd) { this.amountUsd = amountUsd; }
        public void setAmountCny(double amountCny) { this.amountCny = amountCny; }
        public void setExchangeRate(double exchangeRate) { this.exchangeRate = exchangeRate; }
        public void setOriginalAmount(double originalAmount) { this.originalAmount = originalAmount; }
        public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; }
        public void setVoucherCode(String voucherCode) { this.voucherCode = voucherCode; }
        public void setTestMode(boolean testMode) { this.testMode = testMode; }
    }
    
    // Main class getters and setters
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    /**
     * May return null, so callers should check it before reading the order fields.
     */
    public DalipayOrderData getData() { return data; }
    public void setData(DalipayOrderData data) { this.data = data; }
}
