/*
 * Carries reliability settings: version bounds, acknowledgement algorithms and data for each
 * direction, the next message number, and an optional reconnect ticket with the channel open
 * requests to replay. Callers either build one locally, with fixed versions and acknowledgement
 * settings and the ticket, message number and requests supplied, or parse one from a buffer.
 * getBytes writes a length prefix, the ids, two zero bytes, then the fields in the same order the
 * parsing constructor reads them.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;

public final class ReliabilityCapability extends CGPCapability {
   public final int preferredVersion;
   public final int minimalVersion;
   public final int csAckAlgorithm;
   public final byte[] csAckData;
   public final int scAckAlgorithm;
   public final byte[] scAckData;
   public final int nextMessageNumber;
   public final int reconnectFlags;
   public final int reconnectTicketVersion;
   public final byte[] reconnectTicket;
   public final byte[][] channelOpenRequests;

   public byte[] getBytes() {
      // The 9 covers two 16-bit ids, two zero bytes and the three one-byte version and algorithm
      // fields.
      int varLength = 9 + Marshall.getVarDataLength(this.csAckData);
      // The additions match the writes below: scAckAlgorithm (1), nextMessageNumber (4),
      // scAckData, reconnectFlags (1), reconnectTicketVersion (1), the ticket, and the request
      // count prefix.
      ++varLength;
      varLength += 4;
      varLength += Marshall.getVarDataLength(this.scAckData);
      ++varLength;
      ++varLength;
      varLength += Marshall.getVarDataLength(this.reconnectTicket);
      varLength += Marshall.getVarLenLength(this.channelOpenRequests.length);

      // Requests are stored already encoded, so their bytes are counted as they are and copied
      // without a new prefix.
      for(int i = 0; i < this.channelOpenRequests.length; ++i) {
         varLength += this.channelOpenRequests[i].length;
      }

      byte[] b = new byte[Marshall.getVarDataLength(varLength)];
      int pos = 0;
      pos = Marshall.writeVarLength(b, pos, varLength);
      pos = Marshall.writeUint16(b, pos, this.serviceId);
      pos = Marshall.writeUint16(b, pos, this.capabilityId);
      b[pos++] = 0;
      b[pos++] = 0;
      b[pos++] = (byte)this.preferredVersion;
      b[pos++] = (byte)this.minimalVersion;
      b[pos++] = (byte)this.csAckAlgorithm;
      pos = Marshall.writeVarData(b, pos, this.csAckData);
      b[pos++] = (byte)this.scAckAlgorithm;
      pos = Marshall.writeVarData(b, pos, this.scAckData);
      pos = Marshall.writeUint32(b, pos, this.nextMessageNumber);
      b[pos++] = (byte)this.reconnectFlags;
      b[pos++] = (byte)this.reconnectTicketVersion;
      pos = Marshall.writeVarData(b, pos, this.reconnectTicket);
      pos = Marshall.writeVarLength(b, pos, this.channelOpenRequests.length);

      for(int i = 0; i < this.channelOpenRequests.length; ++i) {
         System.arraycopy(this.channelOpenRequests[i], 0, b, pos, this.channelOpenRequests[i].length);
         pos += this.channelOpenRequests[i].length;
      }

      return b;
   }

   /**
    * Ticket version 2, no ticket (so reconnectFlags becomes 0), message number 0 and no requests.
    */
   public ReliabilityCapability() {
      this(2, (byte[])null, 0, new byte[0][]);
   }

   public ReliabilityCapability(int reconnectTicketVersion, byte[] reconnectTicket, int nextMessageNumber, byte[][] channelOpenRequests) {
      super(0, 5);
      this.preferredVersion = 1;
      this.minimalVersion = 1;
      this.csAckAlgorithm = 1;
      // Both acknowledgement data fields are the two-byte encoding of 5 written by writeUint16.
      this.csAckData = new byte[2];
      Marshall.writeUint16(this.csAckData, 0, 5);
      this.scAckAlgorithm = 1;
      this.scAckData = new byte[2];
      Marshall.writeUint16(this.scAckData, 0, 5);
      this.nextMessageNumber = nextMessageNumber;
      // The flag records whether a ticket was supplied; a null ticket is stored as an empty array
      // so getBytes can always write it.
      this.reconnectFlags = reconnectTicket == null ? 0 : 1;
      this.reconnectTicketVersion = reconnectTicketVersion;
      this.reconnectTicket = reconnectTicket == null ? new byte[0] : reconnectTicket;
      this.channelOpenRequests = channelOpenRequests;
   }

   public ReliabilityCapability(CGPBuffer buffer) throws ProtocolException {
      super(0, 5);
      this.preferredVersion = buffer.readUInt8();
      this.minimalVersion = buffer.readUInt8();
      this.csAckAlgorithm = buffer.readUInt8();
      this.csAckData = buffer.copyVarData();
      this.scAckAlgorithm = buffer.readUInt8();
      this.scAckData = buffer.copyVarData();
      this.nextMessageNumber = buffer.readUInt32();
      this.reconnectFlags = buffer.readUInt8();
      this.reconnectTicketVersion = buffer.readUInt8();
      this.reconnectTicket = buffer.copyVarData();
      int noRequests = buffer.readVarInt();
      // Each request takes at least one byte, so a count above the remaining length is rejected
      // before the array is allocated.
      if (noRequests < 0 || noRequests > buffer.getLength()) {
         throw new ProtocolException("Invalid channel open request count: " + noRequests);
      }

      this.channelOpenRequests = new byte[noRequests][];

      for(int i = 0; i < noRequests; ++i) {
         // Measure the request including its length prefix, then rewind to copy it whole
         int startOffset = buffer.getOffset();
         int startLength = buffer.getLength();
         int len = buffer.readVarInt() + (startOffset - buffer.getOffset());
         buffer.setOffset(startOffset);
         buffer.setLength(startLength);
         this.channelOpenRequests[i] = buffer.copyData(len);
      }

   }
}
