/*
 * Typed response whose Data key Gson binds to an Archives value, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArchivesResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Archives data;

    public Archives getData() {
        return data;
    }

    public void setData(Archives data) {
        this.data = data;
    }
}
