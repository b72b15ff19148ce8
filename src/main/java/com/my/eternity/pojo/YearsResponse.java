/*
 * Reply envelope whose Data holds the Years listing, with an int Found beside Success and Error
 * from Response.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YearsResponse extends Response {
    @Expose
    @SerializedName("Found")
    private int found;

    @Expose
    @SerializedName("Data")
    private Years data;

    public int getFound() {
        return found;
    }

    public Years getData() {
        return data;
    }
}
