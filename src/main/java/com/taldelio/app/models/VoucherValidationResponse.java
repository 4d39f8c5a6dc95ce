/*
 * Holds the result of checking a voucher before use: a success flag and message, a separate valid
 * flag, the discount and final amounts, and a nested voucher summary. The nested VoucherData has
 * the same five fields as the one in VoucherApplyResponse but is a separate class, so values
 * cannot be passed between the two types.
 */
package com.taldelio.app.models;

public class VoucherValidationResponse {
    private boolean success;
    private String message;
    /**
     * Set independently of success, so a call can succeed while reporting an invalid voucher;
     * callers need to read both flags.
     */
    private boolean valid;
    /**
     * Primitive doubles, so absent amounts read as 0.0.
     */
    private double discount_amount;
    private double final_amount;
    /**
     * Null until set, so getVoucher callers must check for it.
     */
    private VoucherData voucher;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }

    public double getDiscountAmount() {
        return discount_amount;
    }

    public double getFinalAmount() {
        return final_amount;
    }

    public VoucherData getVoucher() {
        return voucher;
    }

    // Setters
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discount_amount = discountAmount;
    }

    public void setFinalAmount(double finalAmount) {
        this.final_amount = finalAmount;
    }

    public void setVoucher(VoucherData voucher) {
        this.voucher = voucher;
    }

    // Inner class to represent voucher data in response
    public static class VoucherData {
        private String id;
        private String code;
        private String description;
        private String type;
        /**
         * Exposed in camel case through getDiscountText and setDiscountText.
         */
        private String discount_text;

        public String getId() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getDiscountText() {
            return discount_text;
        }

        // Setters
        public void setId(String id) {
            this.id = id;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setDiscountText(String discountText) {
            this.discount_text = discountText;
        }
    }
}
