/*
 * Maps the server's referral info reply: a success flag, a message, and a data block with the
 * user's code, balances, referral counts, payout rules, reward amounts, share texts and history.
 * The getters on Data supply fallbacks where a value is missing or out of range. Screens can
 * therefore read the code, minimum payable, discount percent, minimum withdrawal and hold days
 * without null or zero checks, while the other getters return raw values that can be null.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferralInfoResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * Reached through getData, which returns null when the reply has no data key.
     */
    public static class Data {

        @SerializedName("code")
        private String code;

        @SerializedName("currency")
        private String currency;

        @SerializedName("balance")
        private double balance;

        @SerializedName("pending_balance")
        private double pendingBalance;

        @SerializedName("total_earned")
        private double totalEarned;

        @SerializedName("paid_referrals")
        private int paidReferrals;

        /**
         * Boxed, unlike the fields around it, so a missing value (null) can be told apart from an
         * explicit 0, which getMinPayable keeps.
         */
        @SerializedName("min_payable")
        private Double minPayable;

        @SerializedName("discount_percent")
        private double discountPercent;

        @SerializedName("min_withdraw")
        private double minWithdraw;

        @SerializedName("hold_days")
        private int holdDays;

        @SerializedName("can_withdraw")
        private boolean canWithdraw;

        @SerializedName("rewards")
        private Rewards rewards;

        @SerializedName("share_text_zh")
        private String shareTextZh;

        @SerializedName("share_text_en")
        private String shareTextEn;

        @SerializedName("telegram_url")
        private String telegramUrl;

        @SerializedName("history")
        private List<HistoryItem> history;

        public String getCode() {
            // Returns "" in place of null so callers can show or compare the code directly.
            return code == null ? "" : code;
        }

        public String getCurrency() {
            return currency;
        }

        public double getBalance() {
            return balance;
        }

        public double getPendingBalance() {
            return pendingBalance;
        }

        public double getTotalEarned() {
            return totalEarned;
        }

        public int getPaidReferrals() {
            return paidReferrals;
        }

        /** 最低折扣金额；若后端未返回或返回负数，兜底 1.0 */
        public double getMinPayable() {
            return (minPayable != null && minPayable >= 0) ? minPayable : 1.0;
        }

        public double getDiscountPercent() {
            // A primitive field reads 0 when the key is absent, so 0 and any negative value both
            // fall back to 20.0. A real 0% discount cannot be expressed this way, while 15 stays
            // 15.
            return discountPercent > 0 ? discountPercent : 20.0;
        }

        public double getMinWithdraw() {
            // Same pattern: 0 or less becomes 20.0, and a value such as 50 is returned as is.
            return minWithdraw > 0 ? minWithdraw : 20.0;
        }

        public int getHoldDays() {
            // Zero or a negative count of days becomes 7; 3 stays 3.
            return holdDays > 0 ? holdDays : 7;
        }

        public boolean isCanWithdraw() {
            return canWithdraw;
        }

        public Rewards getRewards() {
            return rewards;
        }

        public String getShareTextZh() {
            return shareTextZh;
        }

        public String getShareTextEn() {
            return shareTextEn;
        }

        public String getTelegramUrl() {
            return telegramUrl;
        }

        public List<HistoryItem> getHistory() {
            return history;
        }
    }

    /**
     * Reward amounts per plan period; any key absent from the JSON reads as 0.
     */
    public static class Rewards {
        @SerializedName("monthly")
        private double monthly;

        @SerializedName("quarterly")
        private double quarterly;

        @SerializedName("yearly")
        private double yearly;

        public double getMonthly() {
            return monthly;
        }

        public double getQuarterly() {
            return quarterly;
        }

        public double getYearly() {
            return yearly;
        }
    }

    /**
     * One history entry, with its dates and status kept as the raw strings sent by the server.
     */
    public static class HistoryItem {

        @SerializedName("user")
        private String user;

        @SerializedName("amount")
        private double amount;

        @SerializedName("plan_duration")
        private String planDuration;

        @SerializedName("status")
        private String status;

        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("release_at")
        private String releaseAt;

        public String getUser() {
            return user;
        }

        public double getAmount() {
            return amount;
        }

        public String getPlanDuration() {
            return planDuration;
        }

        public String getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getReleaseAt() {
            return releaseAt;
        }
    }
}
