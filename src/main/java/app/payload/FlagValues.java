/*
 * Boolean flag constants; the chained enabled fields all hold Boolean.TRUE.
 */
package app.payload;

public final class FlagValues {
    public static final Boolean firstEnabled = Boolean.TRUE;
    public static final Boolean firstDisabled = Boolean.FALSE;
    public static final Boolean secondEnabled = firstEnabled;
    public static final Boolean thirdEnabled = secondEnabled;
}
