/*
 * Holds the server's answer to a receipt upload: whether the call succeeded, a message, the
 * payment id and status, and the submit time. It also has review fields that stay null until set.
 * isVerified derives the approval state from the status string alone.
 */
package com.taldelio.app.models;

/**
 * 支付凭证上传响应模型
 */
public class PaymentReceiptResponse {
    
    private boolean success;
    private String message;
    private String paymentId;
    private String status;
    private String submittedAt;
    
    // 审核状态字段
    private String reviewedAt;
    private String reviewedBy;
    private String adminNotes;
    
    /**
     * Leaves success false and every string null, to be filled by setters or a JSON library.
     */
    public PaymentReceiptResponse() {}
    
    public PaymentReceiptResponse(boolean success, String message, String paymentId, String status) {
        this.success = success;
        this.message = message;
        this.paymentId = paymentId;
        this.status = status;
    }
    
    // 仅当状态为 "approved" 时视为已审核通过
    public boolean isVerified() {
        // The constant is on the left, so a null status returns false instead of throwing. The
        // match is exact, so "Approved" or "approved " also return false.
        return "approved".equals(status);
    }
    
    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getPaymentId() { return paymentId; }
    public String getStatus() { return status; }
    public String getSubmittedAt() { return submittedAt; }
    
    // 审核状态getters
    public String getReviewedAt() { return reviewedAt; }
    public String getReviewedBy() { return reviewedBy; }
    public String getAdminNotes() { return adminNotes; }
    
    // Setters
    public void setSuccess(boolean success) { this.success = success; }
    public void setMessage(String message) { this.message = message; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public void setStatus(String status) { this.status = status; }
    public void setSubmittedAt(String submittedAt) { this.submittedAt = submittedAt; }
    
    // 审核状态setters
    public void setReviewedAt(String reviewedAt) { this.reviewedAt = reviewedAt; }
    public void setReviewedBy(String reviewedBy) { this.reviewedBy = reviewedBy; }
    public void setAdminNotes(String adminNotes) { this.adminNotes = adminNotes; }
}
