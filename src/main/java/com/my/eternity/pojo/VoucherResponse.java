/*
 * Typed response whose Data key Gson binds to a single Voucher, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VoucherResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Voucher data;

    public Voucher getData() {
        return data;
    }

    public void setData(Voucher data) {
        this.data = data;
    }
}
