/*
 * Holds one image path and its selection flag, which starts false; other code reads both public
 * fields directly.
 */
package com.my.eternity.pojo;

public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted = false;

    @Override
    public String toString() {
        return "CustomGallery [sdcardPath=" + sdcardPath + ", isSeleted=" + isSeleted + "]";
    }
}
