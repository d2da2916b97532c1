/*
 * Holds four constant flags: flagAlpha and flagBeta are true, and flagDelta copies flagEpsilon,
 * which is already false when the static block runs because its initializer comes first.
 */
package app.analytics2;

public final class NetworkFlags {
    public static final Boolean flagAlpha;
    public static final Boolean flagBeta;
    public static final Boolean flagEpsilon = false;
    public static final Boolean flagDelta;
    
    static {
        flagAlpha = true;
        flagBeta = NetworkFlags.flagAlpha;
        flagDelta = NetworkFlags.flagEpsilon;
    }
}
