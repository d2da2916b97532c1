/*
 * Empty marker interface; implementing it adds no methods.
 */
package app.reflect;

public interface Annotated {
}
