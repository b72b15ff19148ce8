/*
 * Holds one archive record that Gson reads from and writes to JSON, binding each field to a
 * capitalised key such as ArchiveID through @SerializedName. Gson sets the fields directly, so the
 * getters and setters serve only app code. The class implements Serializable, and so does the
 * nested EventMedia.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Archive implements Serializable {
    @Expose
    @SerializedName("ArchiveID")
    private String archiveID;

    @Expose
    @SerializedName("ArchiveMedia")
    private EventMedia archiveMedia;

    @Expose
    @SerializedName("ArchivePrivate")
    private boolean archivePrivate;

    /**
     * Plain int with no range check. It stays 0 when the JSON has no ArchivePrivateDays key.
     */
    @Expose
    @SerializedName("ArchivePrivateDays")
    private int archivePrivateDays;

    @Expose
    @SerializedName("ArchiveTitle")
    private String archiveTitle;

    /**
     * Gson binds by field, so the JSON key is IsRevealed even though the accessors are named
     * isRevealed and setRevealed.
     */
    @Expose
    @SerializedName("IsRevealed")
    private boolean isRevealed;

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String archiveID) {
        this.archiveID = archiveID;
    }

    public EventMedia getArchiveMedia() {
        return archiveMedia;
    }

    public void setArchiveMedia(EventMedia archiveMedia) {
        this.archiveMedia = archiveMedia;
    }

    public String getArchiveTitle() {
        return archiveTitle;
    }

    public void setArchiveTitle(String archiveTitle) {
        this.archiveTitle = archiveTitle;
    }

    public boolean isArchivePrivate() {
        return archivePrivate;
    }

    public void setArchivePrivate(boolean archivePrivate) {
        this.archivePrivate = archivePrivate;
    }

    public int getArchivePrivateDays() {
        return archivePrivateDays;
    }

    public void setArchivePrivateDays(int archivePrivateDays) {
        this.archivePrivateDays = archivePrivateDays;
    }

    public boolean isRevealed() {
        return isRevealed;
    }

    public void setRevealed(boolean isRevealed) {
        this.isRevealed = isRevealed;
    }

    @Override
    public String toString() {
        // The media part prints through EventMedia.toString, which lists its items and an identity
        // hash code.
        return "Archive [archiveID=" + archiveID + ", archiveMedia=" + archiveMedia + ", archiveTitle=" + archiveTitle + ", archivePrivate="
                + archivePrivate + ", archivePrivateDays=" + archivePrivateDays + ", isRevealed=" + isRevealed + "]";
    }

}
