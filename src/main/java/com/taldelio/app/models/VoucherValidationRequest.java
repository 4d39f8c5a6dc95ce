/*
 * Keys and serialization come entirely from VoucherApplyRequest; this class only fixes the third
 * constructor argument to null.
 */
package com.taldelio.app.models;

/**
 * The apply body without a transaction id: code and amount. The null id is left out of the JSON.
 */
public class VoucherValidationRequest extends VoucherApplyRequest {

    public VoucherValidationRequest(String code, double amount) {
        super(code, amount, null);
    }
}
