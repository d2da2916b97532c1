package resourceIds;

import com.pelvaro.Receiver.R;

/**
 * View ids; every value shares the 0x7f0a prefix, so only the low entry bytes differ between
 * members.
 */
public abstract class ViewResIds {
  // aapt resource value: 0x7f0a012c
  public static int viewA = 2131362092;

  // aapt resource value: 0x7f0a0150
  public static int viewB = 2131362128;

  // aapt resource value: 0x7f0a01d1
  public static int viewC = 2131362257;

  // aapt resource value: 0x7f0a0202
  public static int viewD = 2131362306;

  // aapt resource value: 0x7f0a0203
  public static int viewE = 2131362307;

  // aapt resource value: 0x7f0a0204
  public static int viewF = 2131362308;

  // aapt resource value: 0x7f0a0205
  public static int viewG = 2131362309;

  // aapt resource value: 0x7f0a0206
  public static int viewH = 2131362310;

  // aapt resource value: 0x7f0a0207
  public static int viewI = 2131362311;

  // aapt resource value: 0x7f0a02ff
  public static int viewJ = 2131362559;

  // aapt resource value: 0x7f0a03af
  public static int viewK = 2131362735;

  // aapt resource value: 0x7f0a03df
  public static int viewL = 2131362783;

  // aapt resource value: 0x7f0a03e1
  public static int viewM = 2131362785;

  // aapt resource value: 0x7f0a0410
  public static int viewN = 2131362832;

  // aapt resource value: 0x7f0a0432
  public static int viewO = 2131362866;

  // aapt resource value: 0x7f0a045a
  public static int viewP = 2131362906;

  // aapt resource value: 0x7f0a0528
  public static int viewQ = 2131363112;

  // aapt resource value: 0x7f0a0535
  public static int viewR = 2131363125;

  // aapt resource value: 0x7f0a0558
  public static int viewS = 2131363160;
  public static int error_view_code_button = R.id.error_view_code_button;
  public static int error_view_description = R.id.error_view_description;
  public static int error_view_image = R.id.error_view_image;
  public static int error_view_retry_button = R.id.error_view_retry_button;
  public static int error_view_title = R.id.error_view_title;
}
