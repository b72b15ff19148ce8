/*
 * Immutable title and value pair: the title is shown, the value is the key behind it.
 */
package com.my.eternity.pojo;

public class Info {
    private String title;
    private String value;

    public Info(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
