/*
 * Holds one constant flag, flagAlpha, set to true.
 */
package app.analytics2;

public final class DefaultFlags {
    public static final Boolean flagAlpha;
    
    static {
        flagAlpha = true;
    }
}
