/*
 * Holds two public static int ids; neither field is final.
 */
package resourceids2;

public abstract class ColorIds {
    public static int colorIdA = 0x7f060244;
    public static int colorIdB = 0x7f060245;
}
