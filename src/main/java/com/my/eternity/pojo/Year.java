/*
 * Serializable Gson model of a year: its number and its Month entries, empty rather than null when
 * Months is absent. setYear and setProfile let the app fill a Year itself; serializing a Year also
 * writes its Profile.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Year implements Serializable {
    @Expose
    @SerializedName("Year")
    private int year;

    @Expose
    @SerializedName("Months")
    private List<Month> months = new ArrayList<Month>();

    // Set by the app, not part of the JSON.
    private Profile profile;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public List<Month> getMonths() {
        return months;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
