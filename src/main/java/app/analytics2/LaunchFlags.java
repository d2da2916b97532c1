/*
 * Holds two constant flags, both true, with flagBeta copied from flagAlpha.
 */
package app.analytics2;

public final class LaunchFlags {
    public static final Boolean flagAlpha;
    public static final Boolean flagBeta;
    
    static {
        flagAlpha = true;
        flagBeta = LaunchFlags.flagAlpha;
    }
}
