/*
 * Drawable resource ids: one is a fixed integer and one is taken from the generated R class.
 */
package app.resources4;

import com.pelvaro.Receiver.R;

public abstract class DrawableIds
{
    public static int drawableIdA = 2131231062;
    public static int ic_hub_notification = R.drawable.ic_hub_notification;
}
