/*
 * Holds one public static int that is not final, so any code can reassign it.
 */
package theme;

public abstract class ThemeIds {

    public static int defaultTheme = 2132083014;
}
