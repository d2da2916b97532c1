/*
 * Holds eight style resource ids as public non-final static ints, so any code can read or reassign
 * them at runtime.
 */
package themes;

public abstract class ThemeStyleIds {
    public static int themeStyleOne = 0x7f140140;
    public static int themeStyleTwo = 0x7f140299;
    public static int themeStyleThree = 0x7f1403a2;
    public static int themeStyleFour = 0x7f1403a3;
    public static int themeStyleFive = 0x7f1404be;
    public static int themeStyleSix = 0x7f1404cc;
    public static int themeStyleSeven = 0x7f1405a5;
    public static int themeStyleEight = 0x7f1405a6;
}
