/*
 * Groups three public static int ids in one abstract, non-final-field holder.
 */
package resourceids2;

public abstract class AttrIds {
    public static int attrIdA = 0x7f04003f;
    public static int attrIdB = 0x7f0402b5;
    public static int attrIdC = 0x7f04039a;
}
