/*
 * Holds the outcome of applying a voucher: a success flag and message, the discount and resulting
 * amounts, the transaction id and a nested voucher summary. Fields are spelled in snake_case and
 * accessors in camel case. The nested VoucherData is its own class, distinct from the identically
 * shaped one in VoucherValidationResponse, so instances of the two cannot be assigned to each
 * other.
 */
package com.taldelio.app.models;

public class VoucherApplyResponse {
    private boolean success;
    private String message;
    /**
     * Primitive doubles, so a missing amount reads as 0.0 and cannot be told apart from a real
     * zero discount.
     */
    private double discount_amount;
    private double final_amount;
    private String transaction_id;
    /**
     * Stays null when no voucher object is set, so callers of getVoucher must handle null.
     */
    private VoucherData voucher;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public double getDiscountAmount() {
        return discount_amount;
    }

    public double getFinalAmount() {
        return final_amount;
    }

    public String getTransactionId() {
        return transaction_id;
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

    public void setDiscountAmount(double discountAmount) {
        this.discount_amount = discountAmount;
    }

    public void setFinalAmount(double finalAmount) {
        this.final_amount = finalAmount;
    }

    public void setTransactionId(String transactionId) {
        this.transaction_id = transactionId;
    }

    public void setVoucher(VoucherData voucher) {
        this.voucher = voucher;
    }

    // Inner class to represent voucher data in response
    public static class VoucherData {
        /**
         * Carries only descriptive fields; the amounts for this use sit on the outer response.
         */
        private String id;
        private String code;
        private String description;
        private String type;
        /**
         * Snake_case field exposed through getDiscountText and setDiscountText.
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
