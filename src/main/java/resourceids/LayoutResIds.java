package resourceIds;

import com.pelvaro.Receiver.R;

/**
 * Layout resource ids under the 0x7f0d package and type prefix.
 */
public abstract class LayoutResIds {
  // aapt resource value: 0x7f0d0046
  public static int layoutA = 2131558470;

  // aapt resource value: 0x7f0d015f
  public static int layoutB = 2131558751;
  public static int browser_error_view = R.layout.browser_error_view;
}
