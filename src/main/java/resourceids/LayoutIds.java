/*
 * Holds one mutable static int resource id named dimenId.
 */
package resourceids;

public abstract class LayoutIds {
   public static int dimenId = 2131165396;
}
