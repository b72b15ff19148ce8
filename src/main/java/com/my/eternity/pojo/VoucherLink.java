/*
 * Carries only the LinkID string that Gson reads from the JSON. It serves as one entry of
 * VoucherLinks.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VoucherLink {
    @Expose
    @SerializedName("LinkID")
    private String linkID;

    public String getLinkID() {
        return linkID;
    }

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }

}
