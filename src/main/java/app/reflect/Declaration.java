/*
 * Marker interface with no members for an implementer to supply.
 */
package app.reflect;

public interface Declaration {
}
