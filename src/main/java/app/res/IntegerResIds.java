/*
 * Holds three mutable int IDs in the 0x7f0b range, e.g. 0x7f0b0002 = 2131427330.
 */
package app.res;

public abstract class IntegerResIds {
    public static int integerRes_7f0b0002 = 2131427330;
    public static int integerRes_7f0b002a = 2131427370;
    public static int integerRes_7f0b0036 = 2131427382;
}
