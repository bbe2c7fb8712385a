/*
 * Holds one device value as a name, a text value, a unit and a validity number; the three-argument
 * constructor sets validity to 1. Each call to getInt or getDouble parses the current text again.
 */
package com.dornevia.whitebox.core.json;

/**
 * A named value of a device (devdata or devcfg entry)
 */
public class Variable {

    private final String name;
    private String value;
    private final String unit;
    private final int validity;

    public Variable(String name, String value, String unit) {
        this(name, value, unit, 1);
    }

    public Variable(String name, String value, String unit, int validity) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.validity = validity;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getInt() {
        // Throws NumberFormatException for text that is not an integer, such as "21.5".
        return Integer.parseInt(value);
    }

    public double getDouble() {
        return Double.parseDouble(value);
    }

    public int getValidity() {
        return validity;
    }
}
