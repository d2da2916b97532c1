package app.storage;

import functions.Consumer2;

public interface ValueRef extends Consumer2 {
}
