/*
 * Gson fills name and value, so value holds whatever type the parser produced for the flag.
 */
package com.pelvaro.Receiver.featureflag;

import java.util.Objects;

/**
 * One evaluated flag: its name and its value, Boolean or String.
 */
public class LDFeature extends GsonClass {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LDFeature)) {
            return false;
        }
        LDFeature f = (LDFeature) o;
        // Objects.equals lets null fields match, and a Boolean true differs from the String
        // "true".
        return Objects.equals(name, f.name) && Objects.equals(value, f.value);
    }
}
