/*
 * Typed response whose Data key Gson binds to a Lookup value, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LookupResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Lookup data;

    public Lookup getData() {
        return data;
    }

    public void setData(Lookup data) {
        this.data = data;
    }
}
