/*
 * Pairs an int image id with a text label; both are set only by the constructor and read through
 * getters, with no setters.
 */
package com.galberix.app.model;

public class NavigationDrawerItem {
    private int mImageId;
    private String mText;

    public NavigationDrawerItem(int imageId, String text) {
        mImageId = imageId;
        mText = text;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getText() {
        return mText;
    }
}
