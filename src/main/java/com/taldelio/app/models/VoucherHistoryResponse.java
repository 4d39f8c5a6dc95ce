/*
 * Holds one page of voucher usage history. It carries a success flag and message, the paging
 * numbers total, limit and offset, and the list of usage records in data. Each VoucherUsage
 * records the voucher's code, type and description together with the original, discount and final
 * amounts and the time of use as a string. The class performs no checks, so any consistency
 * between the paging numbers and the list comes from whoever fills it.
 */
package com.taldelio.app.models;

import java.util.List;

public class VoucherHistoryResponse {
    private boolean success;
    private String message;
    /**
     * Plain ints, with no check against the size of data.
     */
    private int total;
    private int limit;
    private int offset;
    /**
     * Null when nothing sets it. getData returns this same list reference, so changes made through
     * it alter this response.
     */
    private List<VoucherUsage> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public List<VoucherUsage> getData() {
        return data;
    }

    // Setters
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setData(List<VoucherUsage> data) {
        this.data = data;
    }

    // Inner class to represent voucher usage history
    public static class VoucherUsage {
        private String id;
        private String voucher_code;
        private String voucher_type;
        private String voucher_description;
        /**
         * The three amounts are stored independently, and nothing here enforces that final equals
         * original minus discount.
         */
        private double original_amount;
        private double discount_amount;
        private double final_amount;
        /**
         * Kept as an unparsed string; any date handling happens wherever it is read.
         */
        private String used_at;

        public String getId() {
            return id;
        }

        public String getVoucherCode() {
            return voucher_code;
        }

        public String getVoucherType() {
            return voucher_type;
        }

        public String getVoucherDescription() {
            return voucher_description;
        }

        public double getOriginalAmount() {
            return original_amount;
        }

        public double getDiscountAmount() {
            return discount_amount;
        }

        public double getFinalAmount() {
            return final_amount;
        }

        public String getUsedAt() {
            return used_at;
        }

        // Setters
        public void setId(String id) {
            this.id = id;
        }

        public void setVoucherCode(String voucherCode) {
            this.voucher_code = voucherCode;
        }

        public void setVoucherType(String voucherType) {
            this.voucher_type = voucherType;
        }

        public void setVoucherDescription(String voucherDescription) {
            this.voucher_description = voucherDescription;
        }

        public void setOriginalAmount(double originalAmount) {
            this.original_amount = originalAmount;
        }

        public void setDiscountAmount(double discountAmount) {
            this.discount_amount = discountAmount;
        }

        public void setFinalAmount(double finalAmount) {
            this.final_amount = finalAmount;
        }

        public void setUsedAt(String usedAt) {
            this.used_at = usedAt;
        }
    }
}
