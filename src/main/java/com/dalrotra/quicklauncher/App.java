/*
 * Holds one stored launcher entry: package name, display title, icon bitmap, open count and recent
 * value, all set by the constructor and read back through getters.
 */
package com.dalrotra.quicklauncher;

import android.graphics.Bitmap;

public class App {
    Bitmap icon;
    private int count;
    private int recent;
    private String name;
    private String title;

    /**
     * Arguments run recent, count, then name, title, icon.
     */
    public App(int recent, int count, String name, String title, Bitmap icon) {
        this.recent = recent;
        this.count = count;
        this.name = name;
        this.title = title;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public int getRecent() {
        return recent;
    }
}
