/*
 * Gson model of a profile lookup: the int Found and the Profile list, empty rather than null when
 * Profiles is absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Lookup {
    @Expose
    @SerializedName("Found")
    private int found;

    @Expose
    @SerializedName("Profiles")
    private List<Profile> profiles = new ArrayList<Profile>();

    public int getFound() {
        return found;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }
}
