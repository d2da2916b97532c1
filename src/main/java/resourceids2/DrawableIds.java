/*
 * Holds three public static int ids; none of the fields is final.
 */
package resourceids2;

public abstract class DrawableIds {
    public static int drawableIdA = 0x7f080121;
    public static int drawableIdB = 0x7f080123;
    public static int drawableIdC = 0x7f080125;
}
