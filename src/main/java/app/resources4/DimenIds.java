/*
 * Holds one dimension resource id as a fixed integer in a mutable static field.
 */
package app.resources4;

public abstract class DimenIds
{
    public static int dimenIdA = 2131100339;
}
