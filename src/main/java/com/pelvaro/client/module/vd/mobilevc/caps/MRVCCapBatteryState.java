/*
 * Capability with no payload: createFromStream reads nothing, and serialize writes only the 4-byte
 * capability head with id 24 and length CAP_SIZE.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCapBatteryState extends WireCap {

   /** CAPID (2 bytes) + CAPLEN(2 bytes) */
   private static final int CAP_SIZE = 4;

   /**
    * Reads no bytes, so the stream position is unchanged after the call.
    */
   public static MRVCCapBatteryState createFromStream(VirtualStream stream) {
      return new MRVCCapBatteryState();
   }

   @Override
   public int getSize() {
      return CAP_SIZE;
   }
   
   @Override
   public int serialize(byte[] buffer, int offset) {
      offset = VDCapHead.serialize(buffer, offset, 24, CAP_SIZE);
      return offset;
   }

   @Override
   public String toString() {
      return "CAPID_BATTERY_STATE";
   }

}
