/*
 * Gson fills every field from the snake_case keys of a news entry, image_url among them. After
 * parsing, only unread can change, through setUnread, and NewsAdapter shows it as the unread dot.
 */
package com.taldelio.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One news entry. unread is kept by the app once the item is opened; the server's value only
 * seeds it.
 */
public class NewsItem {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("content")
    @Expose
    private String content;

    @SerializedName("date")
    @Expose
    private String date;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    /**
     * A missing "unread" key reads as false, so an entry the server does not mark shows as already
     * read.
     */
    @SerializedName("unread")
    @Expose
    private boolean unread;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getDate() { return date; }
    public String getImageUrl() { return imageUrl; }
    public boolean isUnread() { return unread; }

    public void setUnread(boolean unread) { this.unread = unread; }
}
