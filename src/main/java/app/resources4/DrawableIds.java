package app.resources4;

/**
 * Holds a drawable resource id; the field is public and not final, so it can be reassigned.
 */
public abstract class DrawableIds
{
    public static int drawableIdA = 2131231062;
}
