/*
 * Typed response whose Data key Gson binds to an Events value, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventsResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Events data;

    public Events getData() {
        return data;
    }

    public void setData(Events data) {
        this.data = data;
    }
}
