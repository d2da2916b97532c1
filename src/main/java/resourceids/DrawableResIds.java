package resourceIds;

import com.pelvaro.Receiver.R;

/**
 * Drawable resource ids; all share the 0x7f08 package and type prefix.
 */
public abstract class DrawableResIds {
  // aapt resource value: 0x7f080142
  public static int drawableA = 2131231042;

  // aapt resource value: 0x7f08014e
  public static int drawableB = 2131231054;

  // aapt resource value: 0x7f08014f
  public static int drawableC = 2131231055;

  // aapt resource value: 0x7f080150
  public static int drawableD = 2131231056;
  public static int error_image = R.drawable.error_image;
  public static int no_internet_image = R.drawable.no_internet_image;
}
