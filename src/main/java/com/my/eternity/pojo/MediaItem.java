/*
 * Media entry that is both read from JSON and built by the app for a picked file before upload.
 * Serializable, so whole items, local file fields included, can travel in a Bundle. Desc and the
 * delete flag are the only fields changed after construction; every other field is fixed by one of
 * the two constructors.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaItem implements Serializable {
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;

    @Expose
    @SerializedName("large")
    private String large;

    @Expose
    @SerializedName("service")
    private String service;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("desc")
    private String desc;

    @Expose
    @SerializedName("delete")
    private boolean delete;

    @Expose
    @SerializedName("id")
    private String id;

    // The app's own: the picked file, before upload.
    private String localFileUri;
    private String localFileName;

    /**
     * For a newly picked file: thumbnail, large, service, url, desc and id stay null and delete
     * stays false.
     */
    public MediaItem(String type, String localFileUri, String localFileName) {
        this.type = type;
        this.localFileUri = localFileUri;
        this.localFileName = localFileName;
    }

    public MediaItem(String type, String thumbnail, String large, String service, String url, String desc, boolean delete,
            String localFileUri, String localFileName, String id) {
        this.type = type;
        this.thumbnail = thumbnail;
        this.large = large;
        this.service = service;
        this.url = url;
        this.desc = desc;
        this.delete = delete;
        this.localFileUri = localFileUri;
        this.localFileName = localFileName;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLarge() {
        return large;
    }

    public String getService() {
        return service;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * The flag is written to JSON under delete, like the other exposed fields.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getId() {
        return id;
    }

    /**
     * Reads the same id field as getId; nothing separate is stored for a video.
     */
    public String getVideoId() {
        return id;
    }

    public String getLocalFileUri() {
        return localFileUri;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    @Override
    public String toString() {
        // thumbnail and large are left out of this text.
        return "MediaItem [type=" + type + ", url=" + url + ", desc=" + desc + ", delete=" + delete + ", service=" + service + ", id=" + id
                + ", localFileUri=" + localFileUri + ", localFileName=" + localFileName + "]";
    }
}
