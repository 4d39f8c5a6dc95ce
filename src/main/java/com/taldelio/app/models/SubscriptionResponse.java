/*
 * Maps a subscription API reply with Gson: a success flag plus a nested SubscriptionData payload
 * holding status, plan, expiry and two flags. The top-level getters forward to that payload and
 * fall back to null, 0 or false when the "data" key was missing or null, so callers can read
 * fields without checking getData() first.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse {
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("data")
    private SubscriptionData data;
    
    public String getStatus() {
        return data != null ? data.getStatus() : null;
    }
    
    public String getPlan() {
        return data != null ? data.getPlan() : null;
    }
    
    /**
     * Returns 0 both for a missing payload and for an expiry the server sent as 0, so the two
     * cases look the same to callers.
     */
    public long getExpiryDate() {
        return data != null ? data.getExpiryDate() : 0;
    }
    
    public boolean isActive() {
        return data != null ? data.isActive() : false;
    }
    
    public boolean isPremium() {
        return data != null ? data.isPremium() : false;
    }
    
    public static class SubscriptionData {
        @SerializedName("status")
        private String status;
        
        @SerializedName("plan")
        private String plan;
        
        @SerializedName("expiryDate")
        private long expiryDate;
        
        /**
         * Key naming is mixed: "isActive" is camelCase while "is_premium" below is snake_case.
         * Gson matches each exact name, so a reply using the other spelling leaves the flag at its
         * default false.
         */
        @SerializedName("isActive")
        private boolean isActive;
        @SerializedName("is_premium")
        private boolean isPremium;
        
        public String getStatus() {
            return status;
        }
        
        public void setStatus(String status) {
            this.status = status;
        }
        
        public String getPlan() {
            return plan;
        }
        
        public void setPlan(String plan) {
            this.plan = plan;
        }
        
        public long getExpiryDate() {
            return expiryDate;
        }
        
        public void setExpiryDate(long expiryDate) {
            this.expiryDate = expiryDate;
        }
        
        public boolean isActive() {
            return isActive;
        }
        
        public void setActive(boolean active) {
            isActive = active;
        }
        public boolean isPremium() {
            return isPremium;
        }
        public void setPremium(boolean premium) {
            isPremium = premium;
        }
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public SubscriptionData getData() {
        return data;
    }
    
    public void setData(SubscriptionData data) {
        this.data = data;
    }
}
