/*
 * Stores a drawer row's title, subtitle and icon once in the constructor and returns them through
 * three getters; the class has no setters, so values stay as built.
 */
package ru.rp5.rp5weather.view;

/**
 * One drawer row: title, subtitle and icon resource id.
 */
public class DrawerItem {

    private String title;
    private String subtitle;
    private int icon;

    public DrawerItem(String title, String subtitle, int icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIcon() {
        return icon;
    }
}
