/*
 * Gson model of an archive listing: the int Found and the Archive entries, a list that stays empty
 * rather than null when its key is absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Archives {
    @Expose
    @SerializedName("Found")
    private int found;

    @Expose
    @SerializedName("Archives")
    private List<Archive> archives = new ArrayList<Archive>();

    public int getFound() {
        return found;
    }

    public List<Archive> getArchives() {
        return archives;
    }
}
