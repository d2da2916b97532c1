package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.hdx.client.util.IntFlags;

/**
 * Where the viewport starts in the session (x, y) and the viewport flags (1: the viewport shows
 * part of the session).
 */
public final class ViewportOriginInfo extends ViewportBase implements IntFlags {

   /** Size of the message written by serialize. */
   public static final int COMMAND_SIZE = 20;

   private final int m_viewportFlags;
   private final int m_x;
   private final int m_y;

   public ViewportOriginInfo(int viewportFlags, int x, int y) {
      m_viewportFlags = viewportFlags;
      m_x = x;
      m_y = y;
   }

   public int getX() {
      return m_x;
   }

   public int getY() {
      return m_y;
   }

   public int getViewportFlags() {
      return m_viewportFlags;
   }

   @Override
   public int getAsInt() {
      return m_viewportFlags;
   }

   @Override
   public boolean isSet(int val) {
      return IntFlags.BitUtils.hasAll(m_viewportFlags, val);
   }

   /**
    * Writes the origin as a message with the given command id: error 0, type 5, x, y, flags.
    */
   public int serialize(int commandId, int sequenceNumber, byte[] buffer, int offset) {
      offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, commandId, sequenceNumber);
      offset = ArrayWriter.writeInt2(buffer, offset, 0);
      offset = ArrayWriter.writeInt2(buffer, offset, 5);
      offset = ArrayWriter.writeInt4(buffer, offset, m_x);
      offset = ArrayWriter.writeInt4(buffer, offset, m_y);
      offset = ArrayWriter.writeInt2(buffer, offset, m_viewportFlags);
      return offset;
   }

   @Override
   public String toString() {
      return "ViewportOriginInfo(Flags=" + m_viewportFlags + ", X=" + m_x + ", Y=" + m_y + ")";
   }
}
