package com.pelvaro.sdk.auth.model;

/**
 * An auth token; its string form is the value sent in the Authorization header.
 */
public class Token {

    private final String value;

    public Token(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
