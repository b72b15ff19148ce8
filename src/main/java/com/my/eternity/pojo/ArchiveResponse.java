/*
 * Typed response whose Data key Gson binds to a single Archive, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArchiveResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Archive data;

    public Archive getData() {
        return data;
    }

    public void setData(Archive data) {
        this.data = data;
    }
}
