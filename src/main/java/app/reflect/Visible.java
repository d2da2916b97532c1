/*
 * Empty interface; any class may implement it without adding methods.
 */
package app.reflect;

public interface Visible {
}
