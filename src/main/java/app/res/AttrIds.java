/*
 * Holds four mutable int IDs whose name suffixes spell their values in hex, e.g. 0x7f01001e is
 * 2130771998.
 */
package app.res;

public abstract class AttrIds {
    public static int attr_7f01001e = 2130771998;
    public static int attr_7f01001f = 2130771999;
    public static int attr_7f010020 = 2130772000;
    public static int attr_7f010021 = 2130772001;
}
