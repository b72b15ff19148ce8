/*
 * Gson model of an event listing: the int Found and a list of Event entries, empty rather than
 * null when Events is absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Events {
    @Expose
    @SerializedName("Found")
    private int found;

    @Expose
    @SerializedName("Events")
    private List<Event> events = new ArrayList<Event>();

    public int getFound() {
        return found;
    }

    public List<Event> getEvents() {
        return events;
    }
}
