/*
 * Holds four consecutive public static int ids; none of the fields is final.
 */
package resourceids2;

public abstract class DimenIds {
    public static int dimenIdA = 0x7f140198;
    public static int dimenIdB = 0x7f140199;
    public static int dimenIdC = 0x7f14019a;
    public static int dimenIdD = 0x7f14019b;
}
