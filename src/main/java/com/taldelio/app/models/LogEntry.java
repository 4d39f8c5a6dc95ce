/*
 * Records one log line with a level, message, optional details and tag, stamped with the moment it
 * was built, and renders it as one line of text through toString. The four-argument constructor
 * delegates to the three-argument one and then adds the tag. Setters allow any value, the time
 * included, to be replaced afterwards.
 */
package com.taldelio.app.models;

import java.util.Date;

/**
 * 日志条目模型
 */
public class LogEntry {
    
    /**
     * 日志类型枚举
     */
    public enum Type {
        INFO,
        WARNING,
        ERROR,
        DEBUG
    }
    
    private Date timestamp;
    private Type type;
    private String message;
    private String details;
    private String tag; // 日志标签
    
    /**
     * Only the timestamp is set here; type, message, details and tag stay null until set.
     */
    public LogEntry() {
        this.timestamp = new Date();
    }
    
    public LogEntry(Type type, String message, String details) {
        this.type = type;
        this.message = message;
        this.details = details;
        this.timestamp = new Date();
    }
    
    public LogEntry(Type type, String message, String details, String tag) {
        this(type, message, details);
        this.tag = tag;
    }
    
    /**
     * 转换为字符串格式
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // timestamp is passed twice because %tF and %tT each take their own argument, one for the
        // date and one for the time, as in "[YYYY-MM-DD HH:MM:SS] ERROR: Timeout"; the tag is not
        // part of the line.
        sb.append(String.format("[%tF %tT] %s: %s", 
                timestamp, timestamp, type.name(), message));
                
        // Null details add nothing, but an empty string still adds " ()".
        if (details != null) {
            sb.append(" (").append(details).append(")");
        }
        
        return sb.toString();
    }
    
    /**
     * 获取日志详情
     */
    public String getDetails() {
        return details;
    }
    
    /**
     * 获取日志消息
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * 获取日志标签
     */
    public String getTag() {
        return tag;
    }
    
    /**
     * 获取日志时间戳
     */
    public Date getTimestamp() {
        return timestamp;
    }
    
    /**
     * 获取日志类型
     */
    public Type getType() {
        return type;
    }
    
    /**
     * 设置日志详情
     */
    public void setDetails(String details) {
        this.details = details;
    }
    
    /**
     * 设置日志消息
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * 设置日志标签
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    /**
     * 设置日志时间戳
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * 设置日志类型
     */
    public void setType(Type type) {
        this.type = type;
    }
}
