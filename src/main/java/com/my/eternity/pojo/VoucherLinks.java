/*
 * Holds the VoucherLink list that Gson reads from the Links key. It starts empty, but a JSON null
 * there leaves the field null.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VoucherLinks {
    @Expose
    @SerializedName("Links")
    private List<VoucherLink> links = new ArrayList<VoucherLink>();

    public List<VoucherLink> getLinks() {
        return links;
    }

    public void setLinks(List<VoucherLink> links) {
        this.links = links;
    }

}
