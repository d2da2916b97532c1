package com.pelvaro.vpn.commands;

import java.util.Collections;
import java.util.Iterator;

/** The iterator of a command that holds no child commands. */
public final class NullIterator {

    private NullIterator() {
    }

    public static <T> Iterator<T> nullIterator() {
        return Collections.emptyIterator();
    }
}
