/*
 * Publishes layout IDs as mutable public static int fields whose names are the hex of their
 * values, all under the 7f0d prefix. Other code reads them by name, and since they are not final
 * the current value is fetched at each read.
 */
package app.res;

public abstract class LayoutIds {
    /**
     * Worked value: 0x7f0d0000 is 2131558400, and adding entry 0xe1 (225) gives 2131558625.
     */
    public static int layout_7f0d00e1 = 2131558625;
    public static int layout_7f0d00e2 = 2131558626;
    public static int layout_7f0d00e3 = 2131558627;
    public static int layout_7f0d00e4 = 2131558628;
    public static int layout_7f0d00e6 = 2131558630;
    public static int layout_7f0d00e7 = 2131558631;
    public static int layout_7f0d00ef = 2131558639;
    public static int layout_7f0d00f0 = 2131558640;
    /**
     * Declaration order is not numeric: entries drop back here to 0x74 (116, value 2131558516),
     * below the 0xe1 run above, and the class relies on no ordering.
     */
    public static int layout_7f0d0074 = 2131558516;
    public static int layout_7f0d0075 = 2131558517;
    public static int layout_7f0d0076 = 2131558518;
    public static int layout_7f0d0077 = 2131558519;
    public static int layout_7f0d0078 = 2131558520;
    public static int layout_7f0d0079 = 2131558521;
    public static int layout_7f0d007b = 2131558523;
    public static int layout_7f0d007c = 2131558524;
    public static int layout_7f0d007d = 2131558525;
    public static int layout_7f0d007e = 2131558526;
    public static int layout_7f0d007f = 2131558527;
    public static int layout_7f0d0080 = 2131558528;
    public static int layout_7f0d0081 = 2131558529;
    public static int layout_7f0d0082 = 2131558530;
    public static int layout_7f0d00c7 = 2131558599;
    public static int layout_7f0d00c8 = 2131558600;
    public static int layout_7f0d00c9 = 2131558601;
    public static int layout_7f0d00cb = 2131558603;
    public static int layout_7f0d00cc = 2131558604;
    public static int layout_7f0d00cd = 2131558605;
    public static int layout_7f0d00d7 = 2131558615;
    public static int layout_7f0d00d8 = 2131558616;
    public static int layout_7f0d00d9 = 2131558617;
    public static int layout_7f0d00db = 2131558619;
    public static int layout_7f0d00dd = 2131558621;
    public static int layout_7f0d00e0 = 2131558624;
}
