/*
 * Abstract base for hash strategies, the type that ObjectSet takes as its hasher.
 */
package app.collections;

public abstract class Hasher implements HashStrategy {
}
