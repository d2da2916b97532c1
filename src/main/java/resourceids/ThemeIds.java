/*
 * Holds one mutable static int resource id named themeAttr.
 */
package resourceids;

public abstract class ThemeIds {
   public static int themeAttr = 2130969036;
}
