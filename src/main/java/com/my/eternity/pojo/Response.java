/*
 * Base envelope of API replies: an int Success and an Error whose message Utils.showApiError shows
 * in a popup. Subclasses add their own Data. Only Error is Serializable; Response is not.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response {
    @Expose
    @SerializedName("Success")
    private int success;

    @Expose
    @SerializedName("Error")
    private Error error;

    public int getSuccess() {
        return success;
    }

    public Error getError() {
        return error;
    }

    public static class Error implements Serializable {
        @Expose
        @SerializedName("Message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
