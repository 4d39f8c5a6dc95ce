package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for news API responses
 */
public class NewsResponse {
    /**
     * A primitive field, so a response missing "success" reads as false.
     */
    @Expose
    private boolean success;
    
    @Expose
    private String message;
    
    @Expose
    private String error;
    
    /**
     * Null when the response has no "news" key, so callers must check before iterating.
     */
    @Expose
    private List<NewsItem> news;
    
    @Expose
    private Pagination pagination;
    
    /**
     * Pagination information for news list
     */
    public static class Pagination {
        /**
         * These keys are camelCase, unlike the snake_case keys in other responses, so the names
         * must match the server exactly.
         */
        @SerializedName("currentPage")
        @Expose
        private int currentPage;
        
        @SerializedName("totalPages")
        @Expose
        private int totalPages;
        
        @SerializedName("totalItems")
        @Expose
        private int totalItems;
        
        @SerializedName("itemsPerPage")
        @Expose
        private int itemsPerPage;
        
        /**
         * Taken from the server as sent. It is not computed from currentPage and totalPages.
         */
        @SerializedName("hasMorePages")
        @Expose
        private boolean hasMorePages;
        
        public int getCurrentPage() {
            return currentPage;
        }
        
        public int getItemsPerPage() {
            return itemsPerPage;
        }
        
        public int getTotalItems() {
            return totalItems;
        }
        
        public int getTotalPages() {
            return totalPages;
        }
        
        /**
         * Named hasMorePages rather than isHasMorePages. Gson binds by field, so the getter name
         * does not affect parsing.
         */
        public boolean hasMorePages() {
            return hasMorePages;
        }
    }
    
    /**
     * Check if the API request was successful
     * @return true if successful, false otherwise
     */
    public boolean isSuccess() {
        return success;
    }
    
    /**
     * Get the message from the API (useful for error responses)
     * @return Message
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Get the error from the API (useful for error responses)
     * @return Error message
     */
    public String getError() {
        return error;
    }
    
    /**
     * Get the list of news items
     * @return List of news items
     */
    public List<NewsItem> getNews() {
        return news;
    }
    
    /**
     * Get pagination information
     * @return Pagination
     */
    public Pagination getPagination() {
        return pagination;
    }
}
