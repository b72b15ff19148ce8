/*
 * Gson model wrapping the Years list, which stays empty rather than null when its key is absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Years {
    @Expose
    @SerializedName("Years")
    private List<Year> years = new ArrayList<Year>();

    public List<Year> getYears() {
        return years;
    }
}
