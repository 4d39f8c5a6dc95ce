/*
 * Holds one installed app's package name, label and icon, all fixed at construction; the only
 * mutable state is the selected flag, which the list toggles through setSelected.
 */
package com.taldelio.app.models;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the split-tunnelling list shows it. Apps sort by name, ignoring case.
 */
public class AppInfo implements Comparable<AppInfo> {

    private final String packageName;
    private final String appName;
    private final Drawable icon;
    private boolean selected;

    /**
     * Nothing reads whether the app is a system app, so that argument is not kept.
     */
    public AppInfo(String packageName, String appName, Drawable icon, boolean systemApp) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() { return packageName; }
    public String getAppName() { return appName; }
    public Drawable getIcon() { return icon; }
    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /**
     * Compares labels with compareToIgnoreCase, so "maps" and "Maps" compare equal (0) and a
     * stable sort such as Collections.sort keeps them in input order. Both labels must be
     * non-null, or this throws NullPointerException.
     */
    @Override
    public int compareTo(AppInfo other) {
        return appName.compareToIgnoreCase(other.appName);
    }
}
