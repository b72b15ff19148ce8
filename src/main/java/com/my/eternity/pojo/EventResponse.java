/*
 * Typed response whose Data key Gson binds to a single Event, on top of what it inherits from
 * Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventResponse extends Response {
    @Expose
    @SerializedName("Data")
    private Event data;

    public Event getData() {
        return data;
    }

    public void setData(Event data) {
        this.data = data;
    }
}
