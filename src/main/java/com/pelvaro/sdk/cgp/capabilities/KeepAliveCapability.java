/*
 * Holds two 32-bit keep-alive intervals, one for each direction. It is either built from values or
 * parsed from a buffer in the same order that getBytes writes them after its fixed header.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

public final class KeepAliveCapability extends CGPCapability {
   private int clientToServerInterval;
   private int serverToClientInterval;

   public byte[] getBytes() {
      // 14 bytes: two 16-bit ids, a reserved 16-bit zero, then two 32-bit intervals.
      int length = 14;
      byte[] b = new byte[length + Marshall.getVarLenLength(length)];
      int pos = Marshall.writeVarLength(b, 0, length);
      pos = Marshall.writeUint16(b, pos, this.serviceId);
      pos = Marshall.writeUint16(b, pos, this.capabilityId);
      pos = Marshall.writeUint16(b, pos, 0);
      pos = Marshall.writeUint32(b, pos, this.clientToServerInterval);
      Marshall.writeUint32(b, pos, this.serverToClientInterval);
      return b;
   }

   public KeepAliveCapability(int clientToServerInterval, int serverToClientInterval) {
      super(0, 7);
      this.clientToServerInterval = clientToServerInterval;
      this.serverToClientInterval = serverToClientInterval;
   }

   /**
    * Reads client-to-server first, matching the order getBytes writes.
    */
   public KeepAliveCapability(CGPBuffer buffer) {
      super(0, 7);
      this.clientToServerInterval = buffer.readUInt32();
      this.serverToClientInterval = buffer.readUInt32();
   }
}
