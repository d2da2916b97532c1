package app.storage;

import functions.Function0;

public interface Reference extends Function0 {
    boolean isCompleted();
}
