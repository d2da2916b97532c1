/*
 * Holds one shared Boolean constant for a flag that defaults off.
 */
package app.payload;

public final class DefaultFlags {
    public static final Boolean defaultOff = Boolean.FALSE;
}
