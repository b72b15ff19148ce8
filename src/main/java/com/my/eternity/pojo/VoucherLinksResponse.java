/*
 * Typed response whose Data key Gson binds to a VoucherLinks list wrapper, on top of what it
 * inherits from Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VoucherLinksResponse extends Response {
    @Expose
    @SerializedName("Data")
    private VoucherLinks data;

    public VoucherLinks getData() {
        return data;
    }

    public void setData(VoucherLinks data) {
        this.data = data;
    }
}
