/*
 * Holds attribute resource IDs in public static fields that any code can read or reassign.
 */
package app.resources;

public abstract class AttrIds {
    public static int attrId;
    public static int[] attrIds = {2130969425};
}
