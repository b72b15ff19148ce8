/*
 * Gson model of an account: email, auth token and its profiles, read from the keys named in
 * @SerializedName. The profiles list starts empty, so it stays empty, not null, when its key is
 * absent.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Account {
    @Expose
    @SerializedName("AccountEmail")
    private String accountEmail;

    @Expose
    @SerializedName("AuthToken")
    private String authToken;

    @Expose
    @SerializedName("Profiles")
    private List<Profile> profiles = new ArrayList<Profile>();

    public String getAccountEmail() {
        return accountEmail;
    }

    public String getAuthToken() {
        return authToken;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }
}
