package com.renmeren.roseapplemusic.common;

/**
 * A row of the option popups: the text shown and the menu id acted on.
 */
public class SelectPopupItem {
    private String title;
    private int menuIndex;

    public SelectPopupItem(String title, int menuIndex) {
        this.title = title;
        this.menuIndex = menuIndex;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuIndex() {
        return menuIndex;
    }
}
