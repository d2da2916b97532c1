/*
 * Holds one mutable static layout resource id.
 */
package app.layout;

public abstract class LayoutResources {
    public static int layoutId = 2131363194;
}
