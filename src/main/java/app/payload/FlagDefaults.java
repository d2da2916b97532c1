/*
 * Constants for flags that default on or off; each later constant is assigned from the one before
 * it, so all enabled fields hold Boolean.TRUE and all disabled fields Boolean.FALSE.
 */
package app.payload;

public final class FlagDefaults {
    public static final Boolean firstEnabled = Boolean.TRUE;

    public static final Boolean secondEnabled = firstEnabled;

    public static final Boolean thirdEnabled = secondEnabled;

    public static final Boolean fourthEnabled = thirdEnabled;

    public static final Boolean fifthEnabled = fourthEnabled;

    public static final Boolean firstDisabled = Boolean.FALSE;
    public static final Boolean secondDisabled = firstDisabled;
    public static final Boolean thirdDisabled = secondDisabled;
}
