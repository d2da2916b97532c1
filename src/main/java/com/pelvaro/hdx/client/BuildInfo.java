/*
 * Returns a fixed build timestamp string and build number, both compiled in as constants.
 */
package com.pelvaro.hdx.client;

public class BuildInfo {
   public static String getBuildTimestamp(){
      return "02/14/2026:09:31:54";
   }
   public static int getBuildNumber(){
      return 84;
   }
}
