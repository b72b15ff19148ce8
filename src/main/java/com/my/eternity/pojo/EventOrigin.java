/*
 * Serializable Gson model, so it can go into a Bundle: an origin type and id, both strings read
 * from OriginType and OriginID.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventOrigin implements Serializable {
    @Expose
    @SerializedName("OriginType")
    private String originType;

    @Expose
    @SerializedName("OriginID")
    private String originID;

    public String getOriginType() {
        return originType;
    }

    public String getOriginID() {
        return originID;
    }
}
