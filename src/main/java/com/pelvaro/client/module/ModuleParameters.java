/*
 * Holds a module's descriptive values in final fields. A null date is replaced with the build
 * timestamp, or with the current time if that is empty or cannot be parsed.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.BuildInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModuleParameters {
   public final String displayName;
   public final int moduleClass;
   public final int minVersion;
   public final int maxVersion;
   public final String moduleName;
   public final String hostModuleName;
   public final Date moduleDate;
   public final int moduleSize;
   private final int charEncoding;

   public ModuleParameters(String displayName, int moduleClass, int minVersion, int maxVersion, String moduleName, String hostModuleName, Date moduleDate, int moduleSize, int charEncoding) {
      this.displayName = displayName;
      this.moduleClass = moduleClass;
      this.minVersion = minVersion;
      this.maxVersion = maxVersion;
      this.moduleName = moduleName;
      this.hostModuleName = hostModuleName;
      // A null moduleDate is never stored.
      if (moduleDate == null) {
         moduleDate = getDefaultModuleDate();
      }

      this.moduleDate = moduleDate;
      this.moduleSize = moduleSize;
      this.charEncoding = charEncoding;
   }

   /**
    * A new SimpleDateFormat is made per call, since that class is not thread-safe; the timestamp
    * must read month/day/year, a colon, then hours, minutes and seconds.
    */
   private static Date getDefaultModuleDate() {
      String buildDate = BuildInfo.getBuildTimestamp();
      if (buildDate.length() != 0) {
         try {
            DateFormat parser = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
            return parser.parse(buildDate);
         } catch (ParseException e) {
            // fall back to the current date
         }
      }

      return new Date();
   }
}
