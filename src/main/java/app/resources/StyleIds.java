/*
 * Publishes style resource IDs as public static ints: the first four are literal values, the rest
 * are taken from R.style when the class initializes.
 */
package app.resources;

public abstract class StyleIds {
    public static int styleIdA = 2132083008;
    public static int styleIdB = 2132083015;
    public static int styleIdC = 2132083174;
    public static int styleIdD = 2132083529;
    public static int gestureSettings = R.style.gestureSettings;
    public static int narrowScreenTheme = R.style.narrowScreenTheme;
    public static int resizingDialogStyle = R.style.resizingDialogStyle;
}
