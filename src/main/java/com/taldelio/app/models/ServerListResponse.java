/*
 * Wraps the server list reply: a success flag, a message, and a data block with the server list,
 * whether node selection is allowed and the user's group. getServers reaches into that block and
 * hides both a missing block and a missing list behind an empty list.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器列表响应实体类
 */
public class ServerListResponse {
    
    @Expose
    @SerializedName("success")
    private boolean success;
    
    @Expose
    @SerializedName("message")
    private String message;
    
    @Expose
    @SerializedName("data")
    private ServerData data;
    
    public ServerListResponse() {
    }
    
    public ServerListResponse(boolean success, String message, ServerData data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
    
    /**
     * 从 data.getServers() 获取服务器列表，
     * 数据缺失时返回空列表
     */
    public List<Server> getServers() {
        // When data and its list both exist, the same list object is returned, so changes to it
        // show up in data. Otherwise a new empty list is made on each call, and changes to it are
        // not kept.
        if (data != null && data.getServers() != null) {
            return data.getServers();
        }
        return new ArrayList<>();
    }
    
    public ServerData getData() {
        return data;
    }
    
    public String getMessage() {
        return message;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setData(ServerData data) {
        this.data = data;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    /**
     * 服务器数据容器
     */
    public static class ServerData {
        
        /**
         * Starts as an empty list, so an instance built without this key has a list rather than
         * null. setServers can still store null, which the outer getServers guards against.
         */
        @Expose
        @SerializedName("servers")
        private List<Server> servers = new ArrayList<>();
        
        @Expose
        @SerializedName("can_select_nodes")
        private boolean canSelectNodes;
        
        @Expose
        @SerializedName("user_group")
        private String userGroup;
        
        public List<Server> getServers() {
            return servers;
        }
        
        public String getUserGroup() {
            return userGroup;
        }
        
        public boolean isCanSelectNodes() {
            return canSelectNodes;
        }
        
        public void setCanSelectNodes(boolean canSelectNodes) {
            this.canSelectNodes = canSelectNodes;
        }
        
        public void setServers(List<Server> servers) {
            this.servers = servers;
        }
        
        public void setUserGroup(String userGroup) {
            this.userGroup = userGroup;
        }
    }
}
