/*
 * Holds five constant flags: flagAlpha through flagDelta are true, each copied from the one
 * before, and flagEpsilon is false.
 */
package app.analytics2;

public final class EventFlags {
    public static final Boolean flagAlpha;
    public static final Boolean flagBeta;
    public static final Boolean flagGamma;
    public static final Boolean flagDelta;
    public static final Boolean flagEpsilon = false;
    
    static {
        flagAlpha = true;
        flagBeta = EventFlags.flagAlpha;
        flagGamma = EventFlags.flagBeta;
        flagDelta = EventFlags.flagGamma;
    }
}
