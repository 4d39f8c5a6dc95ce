/*
 * Immutable value holder pairing an identifier and a drawable resource id with a display name and
 * an activity name; all four are set once in the constructor and only read afterwards.
 */
package com.taldelio.app.models;

public class AppIcon {
    private String id;
    private int iconResId;
    private String name;
    private String activityName;

    public AppIcon(String id, int iconResId, String name, String activityName) {
        this.id = id;
        this.iconResId = iconResId;
        this.name = name;
        this.activityName = activityName;
    }

    public String getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public String getActivityName() {
        return activityName;
    }
}
