/*
 * Holds one user's subscription: its plan, start and end dates, status string and auto-renew flag,
 * plus checks derived from them. isActive, isExpired and getRemainingDays each compare endDate
 * with the current clock on every call, so their results change over time without any setter being
 * called. Status is a free string, and only "active" and "cancelled" are tested here. The nested
 * Plan enum supplies fixed per-tier prices and limits.
 */
package com.taldelio.app.models;

import java.util.Date;

/**
 * 用戶訂閱模型
 * 包含訂閱基本信息和狀態
 */
public class Subscription {

    private Date endDate; // 結束日期
    private String id; // 訂閱ID
    private Plan plan; // 訂閱計劃
    private Date startDate; // 開始日期
    private String status; // 訂閱狀態
    private boolean autoRenew; // 是否自動續訂
    private String userId; // 用戶ID

    /**
     * Leaves status null and autoRenew false, so isActive stays false until setStatus("active")
     * and an end date are supplied.
     */
    public Subscription() {
    }
    
    /**
     * Starts every subscription as "active" with auto-renew on; id stays null until setId is
     * called.
     */
    public Subscription(String userId, Plan plan, Date startDate, Date endDate) {
        this.userId = userId;
        this.plan = plan;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = "active";
        this.autoRenew = true;
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    // Getter and Setter methods
    
    public String getId() {
        return id;
    }
    
    public Plan getPlan() {
        return plan;
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getUserId() {
        return userId;
    }
    
    /**
     * Needs all three conditions. A null endDate, an end date equal to the current millisecond, or
     * any status other than "active" gives false, so a cancelled subscription with time left is
     * not active.
     */
    public boolean isActive() {
        return "active".equals(status) && endDate != null && endDate.after(new Date());
    }
    
    public boolean isAutoRenew() {
        return autoRenew;
    }
    
    public boolean isCancelled() {
        return "cancelled".equals(status);
    }
    
    /**
     * Looks only at the date, not the status, so a subscription can be both cancelled and expired;
     * a null endDate counts as not expired.
     */
    public boolean isExpired() {
        return endDate != null && endDate.before(new Date());
    }
    
    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /**
     * 獲取訂閱剩餘天數
     * @return 剩餘天數
     */
    public long getRemainingDays() {
        if (endDate == null) {
            return 0;
        }
        
        long diffInMillis = endDate.getTime() - new Date().getTime();
        // Divides by 86,400,000 ms using long division, which truncates toward zero. 36 hours left
        // gives 1, 36 hours past the end gives -1, and 12 hours past gives 0.
        return diffInMillis / (24 * 60 * 60 * 1000);
    }

    /**
     * 訂閱計劃列舉
     */
    public enum Plan {
        FREE(0, "Free", "Free Plan", 0, 0.0f, 1, 500), // ID - 英文名 - 描述 - 圖標 - 價格 - 設備限制 - 數據限制
        BASIC(1, "Basic", "Basic Plan", 0, 4.99f, 3, 1000),
        PREMIUM(2, "Premium", "Premium Plan", 0, 9.99f, 5, -1);
        
        private final int id;
        private final String name;
        private final String description;
        private final int iconRes;
        private final float price;
        private final int deviceLimit;
        private final int dataLimit;
        
        Plan(int id, String name, String description, int iconRes, float price, int deviceLimit, int dataLimit) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.iconRes = iconRes;
            this.price = price;
            this.deviceLimit = deviceLimit;
            this.dataLimit = dataLimit;
        }
        
        public int getDataLimit() {
            return dataLimit;
        }
        
        public String getDescription() {
            return description;
        }
        
        public int getDeviceLimit() {
            return deviceLimit;
        }
        
        public int getIconRes() {
            return iconRes;
        }
        
        public int getId() {
            return id;
        }
        
        public String getName() {
            return name;
        }
        
        public float getPrice() {
            return price;
        }
    }
}
