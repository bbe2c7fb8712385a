package com.dornevia.whitebox.core.data;

/**
 * A key and its value from the settings table
 */
public class Setting {

    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
