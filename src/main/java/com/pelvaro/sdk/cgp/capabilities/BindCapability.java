/*
 * Describes the services a peer binds, as parallel arrays of names, versions and ids. One
 * constructor builds them from CGPService objects and another from name and version arrays, with
 * ids 1 to n in array order. The third parses rows from a buffer, rejecting a service count larger
 * than the bytes left. getBytes writes a length-prefixed header and one length-prefixed row per
 * service, and checks version range, name length and ASCII only while serializing.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.CGPService;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;

public final class BindCapability extends CGPCapability {
   public final int noServices;
   public final String[] names;
   public final int[] versions;
   public final int[] ids;

   public byte[] getBytes() {
      int noData = 0;
      int[] dataLengths = new int[this.names.length];

      int totalLength;
      int pos;
      // This loop reuses totalLength as its index before it holds the final total.
      for(totalLength = 0; totalLength < dataLengths.length; ++totalLength) {
         String name = this.names[totalLength];
         if ((this.versions[totalLength] & 255) != this.versions[totalLength]) {
            throw new IllegalArgumentException("Service versions must be between 0x00 and 0xff");
         }

         if (name.length() > 255) {
            throw new IllegalArgumentException("Service names must be at most 255 characters long");
         }

         // Each row holds id (2), version (1), reserved (2), then the name with its own prefix;
         // with a one-byte prefix a 3-character name gives 5 + 1 + 3 = 9 bytes, and noData also
         // adds that row's own length prefix.
         dataLengths[totalLength] = 5 + Marshall.getVarLenLength(name.length()) + name.length();
         noData += dataLengths[totalLength] + Marshall.getVarLenLength(dataLengths[totalLength]);
      }

      // Six header bytes: service id, capability id and a reserved 16-bit zero, then the service
      // count prefix.
      totalLength = noData + (6 + Marshall.getVarLenLength(dataLengths.length));
      byte[] b = new byte[totalLength + Marshall.getVarLenLength(totalLength)];
      pos = Marshall.writeVarLength(b, 0, totalLength);
      pos = Marshall.writeUint16(b, pos, this.serviceId);
      pos = Marshall.writeUint16(b, pos, this.capabilityId);
      pos = Marshall.writeUint16(b, pos, 0);
      pos = Marshall.writeVarLength(b, pos, dataLengths.length);

      for(int i = 0; i < this.names.length; ++i) {
         pos = Marshall.writeVarLength(b, pos, dataLengths[i]);
         pos = Marshall.writeUint16(b, pos, this.ids[i]);
         b[pos++] = (byte)this.versions[i];
         pos = Marshall.writeUint16(b, pos, 0);
         pos = Marshall.writeVarLength(b, pos, this.names[i].length());
         char[] name = this.names[i].toCharArray();

         for(int j = 0; j < name.length; ++j) {
            // Non-ASCII characters are found during copying, so the exception discards a partly
            // filled array.
            if ((name[j] & 127) != name[j]) {
               throw new IllegalArgumentException("Service names must be ASCII");
            }

            b[pos++] = (byte)name[j];
         }
      }

      return b;
   }

   public BindCapability(CGPService[] services) {
      super(0, 1);
      this.noServices = services.length;
      this.names = new String[services.length];
      this.versions = new int[services.length];
      this.ids = new int[services.length];

      for(int i = 0; i < services.length; ++i) {
         this.names[i] = services[i].getServiceName();
         this.versions[i] = services[i].getServiceVersion();
         this.ids[i] = i + 1;
      }

   }

   public BindCapability(String[] names, int[] versions) {
      super(0, 1);
      this.noServices = names.length;
      this.names = names;
      this.versions = versions;
      this.ids = new int[names.length];

      for(int i = 0; i < names.length; ++i) {
         this.ids[i] = i + 1;
      }

   }

   public BindCapability(CGPBuffer buffer) throws ProtocolException {
      super(0, 1);
      this.noServices = buffer.readVarInt();
      // Each row needs at least one byte, so a count above the remaining length is rejected before
      // the arrays are allocated.
      if (this.noServices < 0 || this.noServices > buffer.getLength()) {
         throw new ProtocolException("Invalid service count: " + this.noServices);
      }

      this.names = new String[this.noServices];
      this.versions = new int[this.noServices];
      this.ids = new int[this.noServices];

      for(int i = 0; i < this.noServices; ++i) {
         int rowLen = buffer.readVarInt();
         CGPBuffer rowData = buffer.readBuffer(rowLen);
         this.ids[i] = rowData.readUInt16();
         this.versions[i] = rowData.readUInt8();
         rowData.readReservedByte();
         rowData.readReservedByte();
         int nameLen = rowData.readVarInt();
         this.names[i] = rowData.readAsciiString(nameLen);
      }

   }
}
