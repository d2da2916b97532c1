/*
 * Holds static constants: a read-only map that pairs three affirmative words with their negatives,
 * a mutable defaultLevel that starts at 1, and two Boolean fields that both hold TRUE.
 */
package com.pelvaro.hdx.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ValueMappings {
   public static final Boolean TRUE_VALUE = true;
   public static final Map valueMap = createValueMap();
   public static int defaultLevel = 1;
   public static final Boolean TRUE_CONSTANT;

   static {
      TRUE_CONSTANT = TRUE_VALUE;
   }

   /**
    * Keys are case-sensitive as written, so "On" is present but "on" is not.
    */
   private static Map createValueMap() {
      Map map = new HashMap();
      map.put("yes", "no");
      map.put("On", "Off");
      map.put("True", "False");
      return Collections.unmodifiableMap(map);
   }
}
