/*
 * Parses and re-emits a fixed-size record of three one-byte protocol versions, a flags byte and a
 * 16-bit TCP port. No constructor builds it from values, so instances come only from a received
 * buffer.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

public final class MultiStreamICACapablity extends CGPCapability {
   public final int clientProtocolVersion;
   public final int gatewayProtocolVersion;
   public final int serverProtocolVersion;
   public final int flags;
   public final int tcpPort;

   public MultiStreamICACapablity(CGPBuffer buffer) {
      super(0, 8);
      this.clientProtocolVersion = buffer.readUInt8();
      this.gatewayProtocolVersion = buffer.readUInt8();
      this.serverProtocolVersion = buffer.readUInt8();
      this.flags = buffer.readUInt8();
      this.tcpPort = buffer.readUInt16();
   }

   public byte[] getBytes() {
      // 12 bytes: two 16-bit ids, two zero bytes, four single bytes and the 16-bit port.
      byte[] b = new byte[Marshall.getVarDataLength(12)];
      int pos = 0;
      pos = Marshall.writeVarLength(b, pos, 12);
      pos = Marshall.writeUint16(b, pos, this.serviceId);
      pos = Marshall.writeUint16(b, pos, this.capabilityId);
      b[pos++] = 0;
      b[pos++] = 0;
      b[pos++] = (byte)this.clientProtocolVersion;
      b[pos++] = (byte)this.gatewayProtocolVersion;
      b[pos++] = (byte)this.serverProtocolVersion;
      b[pos++] = (byte)this.flags;
      Marshall.writeUint16(b, pos, this.tcpPort);
      return b;
   }
}
