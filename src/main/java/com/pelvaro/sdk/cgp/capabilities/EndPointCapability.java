/*
 * Describes an endpoint as an address type plus raw address bytes. getBytes writes a length
 * prefix, the service and capability ids, two zero bytes and the type byte, then the address as
 * length-prefixed data.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

public final class EndPointCapability extends CGPCapability {
   private final int addressType;
   private final byte[] addressData;

   /**
    * An endpoint of address type 3 with no address bytes.
    */
   public static EndPointCapability securityTicketEndPoint() {
      return new EndPointCapability(3, new byte[0]);
   }

   public byte[] getBytes() {
      // Seven fixed bytes: two 16-bit ids, two zero bytes and the type.
      int varLength = 7 + Marshall.getVarDataLength(this.addressData);
      byte[] b = new byte[varLength + Marshall.getVarLenLength(varLength)];
      int pos = 0;
      pos = Marshall.writeVarLength(b, pos, varLength);
      pos = Marshall.writeUint16(b, pos, this.serviceId);
      pos = Marshall.writeUint16(b, pos, this.capabilityId);
      b[pos++] = 0;
      b[pos++] = 0;
      b[pos++] = (byte)this.addressType;
      Marshall.writeVarData(b, pos, this.addressData);
      return b;
   }

   public EndPointCapability() {
      super(0, 2);
      this.addressType = 0;
      this.addressData = new byte[0];
   }

   public EndPointCapability(int addressType, byte[] addressData) {
      super(0, 2);
      this.addressType = addressType;
      this.addressData = addressData;
   }
}
