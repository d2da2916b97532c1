package resourceIds;

import com.pelvaro.Receiver.R;

/**
 * String resource ids; each value is the 0x7f14 prefix plus an entry index, for example 0x7f1402d5
 * is 2132017877.
 */
public abstract class StringResIds {
  // aapt resource value: 0x7f1402d5
  public static int stringA = 2132017877;

  // aapt resource value: 0x7f140355
  public static int stringB = 2132018005;

  // aapt resource value: 0x7f140356
  public static int stringC = 2132018006;

  // aapt resource value: 0x7f140359
  public static int stringD = 2132018009;

  // aapt resource value: 0x7f14049e
  public static int stringE = 2132018334;

  // aapt resource value: 0x7f14049f
  public static int stringF = 2132018335;

  // aapt resource value: 0x7f1405a7
  public static int stringG = 2132018599;

  // aapt resource value: 0x7f140885
  public static int stringH = 2132019333;

  // aapt resource value: 0x7f140886
  public static int stringI = 2132019334;

  // aapt resource value: 0x7f14088b
  public static int stringJ = 2132019339;
  public static int dialogIcon = R.string.dialogIcon;
  public static int error_code = R.string.error_code;
  public static int error_description = R.string.error_description;
  public static int error_title = R.string.error_title;
  public static int host_not_resolved_description = R.string.host_not_resolved_description;
  public static int no_internet_description = R.string.no_internet_description;
  public static int no_internet_title = R.string.no_internet_title;
  public static int question = R.string.question;
  public static int storeUnlocked = R.string.storeUnlocked;
}
