/*
 * Reply envelope whose Data key holds an Account, beside Success and Error from Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Account data;

    public Account getData() {
        return data;
    }
}
