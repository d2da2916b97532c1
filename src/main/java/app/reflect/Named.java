/*
 * Declares nothing; classes implement it only to carry the type.
 */
package app.reflect;

public interface Named {
}
