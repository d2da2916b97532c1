/*
 * Wraps a string whose equality and hash ignore case, while toString keeps the original spelling.
 */
package com.pelvaro.client.util;

public class CaseFoldString implements Cloneable {
    private final String mixed, upper;

    public CaseFoldString(String s) {
        this.mixed = s;
        // Interning the upper-case form lets equals compare two instances with == instead of
        // scanning characters.
        this.upper = s.toUpperCase().intern();
    }

    public String toString() {
        return this.mixed.toString();
    }

    public int hashCode() {
        return this.upper.hashCode();
    }

    public boolean equals(Object o) {
        // A String argument matches if it equals the upper-case form ignoring case.
        return o == this ? true : o instanceof CaseFoldString ? upper == ((CaseFoldString) o).upper
                : o instanceof String ? ((String) o).equalsIgnoreCase(upper) : false;
    }
}
