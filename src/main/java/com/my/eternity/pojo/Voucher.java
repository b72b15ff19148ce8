/*
 * Pairs a LinkID string with an int VoucherRank, both bound by Gson to those JSON keys. Unlike
 * Archive, Event and Profile, it does not implement Serializable.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Voucher {
    @Expose
    @SerializedName("LinkID")
    private String linkID;

    /**
     * Plain int with no bound check, and 0 when the key is missing.
     */
    @Expose
    @SerializedName("VoucherRank")
    private int voucherRank;

    public String getLinkID() {
        return linkID;
    }

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }

    public int getVoucherRank() {
        return voucherRank;
    }

    public void setVoucherRank(int voucherRank) {
        this.voucherRank = voucherRank;
    }

}
