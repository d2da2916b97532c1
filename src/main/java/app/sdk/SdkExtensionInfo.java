/*
 * Singleton that reports an SDK extension version by delegating to a nested singleton reader,
 * which calls Android's SdkExtensions.getExtensionVersion with a fixed extension id.
 */
package app.sdk;

import android.os.ext.SdkExtensions;

public final class SdkExtensionInfo {
   public static final SdkExtensionInfo INSTANCE = new SdkExtensionInfo();

   private SdkExtensionInfo() {}

   public final int getExtensionVersion() {
      return ExtensionVersionReader.INSTANCE.readExtensionVersion();
   }

   private static final class ExtensionVersionReader {
      public static final ExtensionVersionReader INSTANCE = new ExtensionVersionReader();

      private ExtensionVersionReader() {}

      public final int readExtensionVersion() {
         return SdkExtensions.getExtensionVersion(1000000);
      }
   }
}
