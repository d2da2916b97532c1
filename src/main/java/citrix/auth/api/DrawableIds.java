/*
 * One integer drawable id held as a literal value.
 */
package citrix.auth.api;

public abstract class DrawableIds {
    public static int drawableId01 = 2131231227;
}
