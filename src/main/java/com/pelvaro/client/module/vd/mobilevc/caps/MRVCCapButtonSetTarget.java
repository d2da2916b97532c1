/*
 * Capability carrying one 2-byte button mask. createFromStream reads the mask into a new instance,
 * and serialize writes a head with id 7 and length CAP_SIZE followed by that mask. toString names
 * the four low bits that are set.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapButtonSetTarget extends WireCap {

   /** CAPID (2 bytes) + CAPLEN(2 bytes) + button support mask(2 bytes) */
   private static final int CAP_SIZE = 6;
   
   /**
    * Any bits above the low four are still stored and serialized, but toString does not show them.
    */
   private int m_buttonMask;

   /**
    * Reads exactly one 2-byte value; an EOFException from it propagates.
    */
   public static MRVCCapButtonSetTarget createFromStream(VirtualStream stream) throws EOFException {
      MRVCCapButtonSetTarget capcaptarget = new MRVCCapButtonSetTarget();
      capcaptarget.setButtonMask(stream.readInt2());
      return capcaptarget;
   }

   public int getButtonMask() {
      return m_buttonMask;
   }

   @Override
   public int getSize() {
      return CAP_SIZE;
   }

   @Override
   public int serialize(byte[] buffer, int offset) {
      offset = VDCapHead.serialize(buffer, offset, 7, CAP_SIZE);
      offset = ArrayWriter.writeInt2(buffer, offset, m_buttonMask);
      return offset;
   }

   public void setButtonMask(int buttonMask) {
      m_buttonMask = buttonMask;
   }

   @Override
   public String toString() {
      // Appends a name for each set bit in the order 1, 2, 4, 8. A mask of 0 gives only the
      // prefix, and a mask of 5 gives BACK then HOME.
      String out = "CAPID_BUTTON_SET_TARGET Button Mask = ";
      if ((m_buttonMask & 1) != 0) {
         out += "BUTTON_BACK_SUPPORT ";
      }
      if ((m_buttonMask & 2) != 0) {
         out += "BUTTON_SEARCH_SUPPORT ";
      }
      if ((m_buttonMask & 4) != 0) {
         out += "BUTTON_HOME_SUPPORT ";
      }
      if ((m_buttonMask & 8) != 0) {
         out += "BUTTON_MENU_SUPPORT ";
      }
      return out;
   }
   
}
