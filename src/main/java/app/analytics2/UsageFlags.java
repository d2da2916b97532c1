/*
 * Holds six constant flags: flagAlpha through flagDelta and flagZeta are true through a chain of
 * copies, and flagEpsilon is false.
 */
package app.analytics2;

public final class UsageFlags {
    public static final Boolean flagAlpha;
    public static final Boolean flagBeta;
    public static final Boolean flagGamma;
    public static final Boolean flagDelta;
    public static final Boolean flagEpsilon = false;
    public static final Boolean flagZeta;
    
    static {
        flagAlpha = true;
        flagBeta = UsageFlags.flagAlpha;
        flagGamma = UsageFlags.flagBeta;
        flagDelta = UsageFlags.flagGamma;
        flagZeta = UsageFlags.flagDelta;
    }
}
