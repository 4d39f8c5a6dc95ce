/*
 * Holds one FAQ entry: an id, question and answer text, and the server's created and updated
 * times, each filled by Gson from the key named on its field. It also keeps a local expanded flag
 * that has no server key named on it; every constructor starts that flag at false.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FAQItem {
    @SerializedName("id")
    @Expose
    private int id;
    
    @SerializedName("question")
    @Expose
    private String question;
    
    @SerializedName("answer")
    @Expose
    private String answer;
    
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    
    // Not from API, used for UI state
    private boolean expanded;
    
    /**
     * Leaves id at 0 and both timestamps null, which suits entries built inside the app rather
     * than read from the server.
     */
    public FAQItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
        this.expanded = false;
    }
    
    public FAQItem(int id, String question, String answer) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.expanded = false;
    }
    
    /**
     * This is the only constructor that sets the timestamps, and they stay as the raw strings
     * given, never parsed here.
     */
    public FAQItem(int id, String question, String answer, String createdAt, String updatedAt) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.expanded = false;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
    
    public String getAnswer() {
        return answer;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public int getId() {
        return id;
    }
    
    public String getQuestion() {
        return question;
    }
    
    public String getUpdatedAt() {
        return updatedAt;
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    public void setAnswer(String answer) {
        this.answer = answer;
    }
    
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    /**
     * Changes only this local flag; question, answer and the server fields are untouched.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setQuestion(String question) {
        this.question = question;
    }
    
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
