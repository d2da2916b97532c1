package app.storage;

import functions.Consumer2;

public interface Predicate extends Consumer2 {
    boolean matches(Object value);
}
