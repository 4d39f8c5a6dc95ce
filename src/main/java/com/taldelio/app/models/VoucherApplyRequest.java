/*
 * Bundles a voucher code, the purchase amount and a transaction id into one request object that is
 * filled at construction and changeable through setters. The transaction_id field keeps snake_case
 * while its accessors use camel case.
 */
package com.taldelio.app.models;

public class VoucherApplyRequest {
    private String code;
    private double amount;
    private String transaction_id;

    public VoucherApplyRequest(String code, double amount, String transactionId) {
        this.code = code;
        this.amount = amount;
        this.transaction_id = transactionId;
    }

    public String getCode() {
        return code;
    }

    public double getAmount() {
        return amount;
    }

    public String getTransactionId() {
        return transaction_id;
    }

    // Setters
    public void setCode(String code) {
        this.code = code;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTransactionId(String transactionId) {
        this.transaction_id = transactionId;
    }
}
