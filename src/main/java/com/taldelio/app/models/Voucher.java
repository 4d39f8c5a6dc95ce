/*
 * Describes a discount voucher exchanged as JSON through Gson, with every field exposed under its
 * snake_case key. Instances come from Gson or from one of two constructors. The short constructor
 * builds a single-use voucher from a used flag, and the full constructor sets every field. Two
 * getters, isUsed and getDuration, derive display values from the stored counts and days, and
 * every other accessor reads or writes one field.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Voucher {
    /**
     * Every field carries Expose, so a Gson set to skip fields without it still reads and writes
     * all of them.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("value")
    private double value;

    /**
     * Boxed Integer so a missing duration stays null, which getDuration turns into an empty
     * string.
     */
    @Expose
    @SerializedName("duration_days")
    private Integer duration_days;

    @Expose
    @SerializedName("plan_type")
    private String plan_type;

    @Expose
    @SerializedName("min_purchase_amount")
    private double min_purchase_amount;

    /**
     * Boxed Double so a missing cap stays null rather than reading as a 0.0 limit.
     */
    @Expose
    @SerializedName("max_discount_amount")
    private Double max_discount_amount;

    /**
     * An absent usage_limit stays 0, and isUsed then reports true even with no uses.
     */
    @Expose
    @SerializedName("usage_limit")
    private int usage_limit;

    @Expose
    @SerializedName("used_count")
    private int used_count;

    @Expose
    @SerializedName("valid_until")
    private String valid_until;

    @Expose
    @SerializedName("discount_text")
    private String discount_text;

    // Constructor for basic voucher; the discount text argument is not stored
    public Voucher(String id, String code, String description, String discountText, boolean used, String expiryDate) {
        this.id = id;
        this.code = code;
        this.description = description;
        // The flag is encoded as a count against a limit of 1, so isUsed returns it unchanged:
        // true gives 1 >= 1, and false gives 0 >= 1, which is false.
        this.used_count = used ? 1 : 0;
        this.usage_limit = 1;
        this.valid_until = expiryDate;
        // Type and amounts get fixed defaults, while duration, plan type, maximum discount and
        // discount text stay null.
        this.type = "discount_percentage";
        this.value = 0.0;
        this.min_purchase_amount = 0.0;
    }

    // Full constructor
    public Voucher(String id, String code, String description, String type, double value,
                   Integer durationDays, String planType, double minPurchase, Double maxDiscount,
                   int usageLimit, int usedCount, String validUntil, String discountText) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.type = type;
        this.value = value;
        // May be null, meaning no duration; getDuration then yields an empty string.
        this.duration_days = durationDays;
        this.plan_type = planType;
        this.min_purchase_amount = minPurchase;
        this.max_discount_amount = maxDiscount;
        this.usage_limit = usageLimit;
        this.used_count = usedCount;
        this.valid_until = validUntil;
        this.discount_text = discountText;
    }

    // Getters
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

    public double getValue() {
        return value;
    }

    public Integer getDurationDays() {
        return duration_days;
    }

    public String getPlanType() {
        return plan_type;
    }

    public double getMinPurchaseAmount() {
        return min_purchase_amount;
    }

    public Double getMaxDiscountAmount() {
        return max_discount_amount;
    }

    public int getUsageLimit() {
        return usage_limit;
    }

    public int getUsedCount() {
        return used_count;
    }

    public String getValidUntil() {
        return valid_until;
    }

    public String getDiscountText() {
        return discount_text;
    }

    public boolean isUsed() {
        // Used once the count reaches the limit: a limit of 3 with 2 uses gives false, and 3 uses
        // gives true. A limit of 0 reports used from the start.
        return used_count >= usage_limit;
    }

    public String getDuration() {
        // Turns 30 into "30 days" and null into an empty string.
        return duration_days != null ? duration_days + " days" : "";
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

    public void setValue(double value) {
        this.value = value;
    }

    public void setDurationDays(Integer duration_days) {
        this.duration_days = duration_days;
    }

    public void setPlanType(String plan_type) {
        this.plan_type = plan_type;
    }

    public void setMinPurchaseAmount(double min_purchase_amount) {
        this.min_purchase_amount = min_purchase_amount;
    }

    public void setMaxDiscountAmount(Double max_discount_amount) {
        this.max_discount_amount = max_discount_amount;
    }

    public void setUsageLimit(int usage_limit) {
        this.usage_limit = usage_limit;
    }

    public void setUsedCount(int used_count) {
        this.used_count = used_count;
    }

    public void setValidUntil(String valid_until) {
        this.valid_until = valid_until;
    }

    public void setDiscountText(String discount_text) {
        this.discount_text = discount_text;
    }
}
