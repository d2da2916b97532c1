package app.storage;

import functions.Function0;

public interface Tag extends Function0 {
}
