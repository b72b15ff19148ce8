/*
 * Serializable Gson model of one month: the month number and an event count, each 0 when its key
 * is absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Month implements Serializable {
    @Expose
    @SerializedName("Month")
    private int month;

    @Expose
    @SerializedName("Events")
    private int events;

    public int getMonth() {
        return month;
    }

    public int getEvents() {
        return events;
    }
}
