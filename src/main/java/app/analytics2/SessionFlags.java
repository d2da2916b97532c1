/*
 * Holds nine constant flags set by a chain of copies: flagAlpha, flagBeta, flagGamma, flagDelta,
 * flagZeta and flagTheta end up true, while flagEta copies flagEpsilon and flagIota copies
 * flagEta, so those three are false.
 */
package app.analytics2;

public final class SessionFlags {
    public static final Boolean flagAlpha;
    public static final Boolean flagBeta;
    public static final Boolean flagGamma;
    public static final Boolean flagDelta;
    public static final Boolean flagEpsilon = false;
    public static final Boolean flagZeta;
    public static final Boolean flagEta;
    public static final Boolean flagTheta;
    public static final Boolean flagIota;
    
    static {
        flagAlpha = true;
        flagBeta = SessionFlags.flagAlpha;
        flagGamma = SessionFlags.flagBeta;
        flagDelta = SessionFlags.flagGamma;
        flagZeta = SessionFlags.flagDelta;
        flagEta = SessionFlags.flagEpsilon;
        flagTheta = SessionFlags.flagZeta;
        flagIota = SessionFlags.flagEta;
    }
}
