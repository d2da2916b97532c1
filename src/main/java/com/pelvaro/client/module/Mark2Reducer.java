/*
 * Compresses a byte stream against a circular history window. It finds earlier repeats of the
 * current byte through a hash of the three bytes before it, and codes other bytes by a rank that
 * moves halfway toward the front each time the byte is seen. init must run first: it sizes the
 * window, hash table and rank tables and writes the control bytes that reduce later reads. Each
 * call to the six-argument reduce appends input into the window through setup and encodes the
 * bytes pending between m_WriteBase and m_WriteReached into a new array as a little-endian bit
 * stream built by add_bits. It appends raw whatever the stream does not cover, as far as the array
 * has room, and publishes the block through buffers, offsets and lengths.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.util.LogFacade;

public class Mark2Reducer extends BufferReducer {
   private static final String TAG = "Mark2Reducer";
   /**
    * Indexed by a literal's rank before it moves. Each entry packs the code's bit count in its low
    * four bits and the code itself in the bits above, as the literal step of reduce unpacks it.
    */
   private static final short[] EncodingTable = new short[]{4, 132, 20, 148, 37, 165, 293, 421, 54, 182, 310, 438, 566, 694, 822, 950, 71, 199, 327, 455, 583, 711, 839, 967, 1095, 1223, 1351, 1479, 1607, 1735, 1863, 1991, 88, 216, 344, 472, 600, 728, 856, 984, 1112, 1240, 1368, 1496, 1624, 1752, 1880, 2008, 2136, 2264, 2392, 2520, 2648, 2776, 2904, 3032, 3160, 3288, 3416, 3544, 3672, 3800, 3928, 4056, 105, 233, 361, 489, 617, 745, 873, 1001, 1129, 1257, 1385, 1513, 1641, 1769, 1897, 2025, 2153, 2281, 2409, 2537, 2665, 2793, 2921, 3049, 3177, 3305, 3433, 3561, 3689, 3817, 3945, 4073, 4201, 4329, 4457, 4585, 4713, 4841, 4969, 5097, 5225, 5353, 5481, 5609, 5737, 5865, 5993, 6121, 6249, 6377, 6505, 6633, 6761, 6889, 7017, 7145, 7273, 7401, 7529, 7657, 7785, 7913, 8041, 8169, 122, 250, 378, 506, 634, 762, 890, 1018, 1146, 1274, 1402, 1530, 1658, 1786, 1914, 2042, 2170, 2298, 2426, 2554, 2682, 2810, 2938, 3066, 3194, 3322, 3450, 3578, 3706, 3834, 3962, 4090, 4218, 4346, 4474, 4602, 4730, 4858, 4986, 5114, 5242, 5370, 5498, 5626, 5754, 5882, 6010, 6138, 6266, 6394, 6522, 6650, 6778, 6906, 7034, 7162, 7290, 7418, 7546, 7674, 7802, 7930, 8058, 8186, 8314, 8442, 8570, 8698, 8826, 8954, 9082, 9210, 9338, 9466, 9594, 9722, 9850, 9978, 10106, 10234, 10362, 10490, 10618, 10746, 10874, 11002, 11130, 11258, 11386, 11514, 11642, 11770, 11898, 12026, 12154, 12282, 12410, 12538, 12666, 12794, 12922, 13050, 13178, 13306, 13434, 13562, 13690, 13818, 13946, 14074, 14202, 14330, 14458, 14586, 14714, 14842, 14970, 15098, 15226, 15354, 15482, 15610, 15738, 15866, 15994, 16122, 16250, 16378};
   /**
    * Holds the control block in its first History bytes, then the circular window of HistoryLength
    * bytes, then the Lookup and ReverseLookup rank tables of 256 bytes each, which is why init
    * allocates HistoryLength plus 528 bytes.
    */
   private byte[] bigArray = null;
   /**
    * Each slot holds a context value XORed with the window position where it was last seen, so one
    * XOR with the current context gives that position back.
    */
   private long[] HashTable = null;
   /**
    * Offset of the control block. Byte 0 flags that the four-byte limit header was already
    * emitted, byte 1 holds the hash shift, bytes 4 to 7 hold the hash mask and bytes 8 to 11 hold
    * the limit, all little-endian.
    */
   private int Control = 0;
   /**
    * m_WriteBase and m_WriteReached are absolute stream counts, not window offsets: bytes already
    * encoded and bytes copied in. Masking with m_Mask turns either one into a window offset.
    */
   private int m_WriteBase;
   private int m_WriteReached;
   private int m_MaxLen;
   private int m_Mask;
   private byte[][] m_Buffers;
   private int[] m_Offsets;
   private int[] m_Lengths;
   private int m_NumBuffers;
   /**
    * Start of the window in bigArray; the 16-byte lead keeps the control block clear and lets the
    * hash read four bytes before the first window position.
    */
   private int History = 16;
   private int Lookup = -1;
   private int ReverseLookup = -1;
   private int HistoryLength = -1;
   private int LookupLength = -1;
   /**
    * Bit accumulator filled from its lowest bit; nrOfPendingBits counts the valid bits and
    * add_bits drains whole 16-bit words from the bottom.
    */
   private transient long pendingBits;
   private transient int nrOfPendingBits;
   /**
    * The length code chosen in the match step, held until any escape prefix has been written ahead
    * of it.
    */
   private transient long rememberedBits;
   private transient int nrOfRememberedBits;
   /**
    * Window intervals to encode, as bigArray offsets; two are needed when the pending data wraps
    * past the window end.
    */
   private final transient int[] startOffsets = new int[2];
   private final transient int[] endOffsets = new int[2];

   @Override
   public boolean reduce(VirtualWriteQueue prefetches, RedExOutputBuffer outputBuffer, WDContext caller, HighThroughputContext highThroughputContext) {
      return false;
   }

   @Override
   public boolean reduceUnreliableBuffer(VirtualWriteQueue prefetches, RedExOutputBuffer outputBuffer, WDContext caller, HighThroughputContext highThroughputContext) {
      LogFacade.logError("Mark2Reducer", "reduceUnreliableBuffer not supported");
      return false;
   }

   @Override
   public boolean reduce(byte[] pInBuffer, int pInOffset, int pInLength, VirtualWriteQueue prefetches, RedExOutputBuffer outputBuffer, WDContext caller, HighThroughputContext highThroughputContext) {
      return false;
   }

   /**
    * Appends pInlen bytes, encodes all pending bytes and returns 1, leaving the block in
    * buffers()[0] for lengths()[0] bytes. The block is an optional four-byte limit header, a
    * 16-bit count of bytes the bit stream covers, the stream's 16-bit words, a 16-bit raw count,
    * then the raw bytes.
    */
   public synchronized int reduce(byte[] in, int off, int pInlen, int historySize, int speed, boolean compress) {
      this.setup(in, off, pInlen);
      // A new array on each call, five times the input and at least 10 bytes, so blocks returned
      // by earlier calls are not overwritten.
      int aCount = Math.max(pInlen * 5, 10);
      byte[] aBuff = new byte[aCount];
      int RedPos = this.m_WriteBase;
      int WritePos = this.m_WriteReached;
      int hashshift = this.bigArray[this.Control + 1] & 255;
      int Mask = (int)this.load_ulong(this.bigArray, this.Control + 4);
      int LocalLeftToEncode = (int)this.load_ulong(this.bigArray, this.Control + 8);
      int startPos = RedPos & this.m_Mask;
      int endPos = this.m_Mask & WritePos;
      int numIntervals;
      // the pending data may wrap around the end of the circular history
      if (startPos <= endPos) {
         this.startOffsets[0] = startPos + this.History;
         this.endOffsets[0] = this.History + endPos;
         numIntervals = 1;
      } else {
         // Example with a 1024-byte window: RedPos 1000 and WritePos 1100 give startPos 1000 and
         // endPos 76, so the intervals run from 1016 to 1040 and from 16 to 92.
         this.startOffsets[0] = startPos + this.History;
         this.endOffsets[0] = this.HistoryLength + this.History;
         this.startOffsets[1] = this.History;
         this.endOffsets[1] = this.History + endPos;
         numIntervals = 2;
      }

      int maxpos = aCount - 12;
      int ncopy;
      // The limit header goes out only in the first block after init; the control flag then stays
      // set for later calls.
      if ((this.bigArray[this.Control] & 255) == 0) {
         this.store_ulong(aBuff, 0, LocalLeftToEncode);
         this.bigArray[this.Control] = 1;
         ncopy = 4;
      } else {
         ncopy = 0;
      }

      // The two bytes after the optional header are reserved for the covered count, which is
      // filled in after the loop.
      int OutPos = ncopy + 2;
      this.nrOfPendingBits = 0;
      this.pendingBits = 0L;
      // Absolute count of how far the bit stream reaches; bytes past it are sent raw.
      int m_rptr = RedPos;

      intervals:
      for(int Interval = 0; Interval < numIntervals; ++Interval) {
         int intervalStart = this.startOffsets[Interval];
         int aOffset = this.endOffsets[Interval];
         // OutLimit gives the stream 10 bytes of slack over the input consumed in this interval
         // before compression is abandoned.
         int OutLimit = OutPos + 10;
         int Pos = intervalStart;

         while(true) {
            // Encoding runs in bursts of about 100 output bytes, never past maxpos, which stops 12
            // bytes short of the array end; the output ratio is checked between bursts.
            int MaxFine = OutPos + 100;
            if (MaxFine > maxpos) {
               MaxFine = maxpos;
            }

            while(Pos < aOffset && OutPos < MaxFine) {
               // Masking the low byte keeps the three bytes before Pos, in bits 8 to 31, as the
               // context.
               long vv = this.load_ulong(this.bigArray, Pos - 4) & -256L;
               // The slot index is bits 8 onward of vv XORed with its top bits; at speed 10,
               // hashshift 25 and Mask 127 XOR bits 8 to 14 with bits 25 to 31.
               int h = (int)(vv >>> 8 ^ vv >>> hashshift) & Mask;
               // If the slot last stored this same context, the XOR leaves just that earlier
               // position, which is at most m_Mask. A different context can also pass this test,
               // so the byte comparison below still confirms the match.
               long ref1 = this.HashTable[h] ^ vv;
               // The slot is overwritten each time, so it keeps only the latest position for each
               // hash value.
               this.HashTable[h] = vv ^ (long)(Pos - this.History);
               if (ref1 <= (long)this.m_Mask) {
                  // Pos - fpos is the bigArray offset of the earlier occurrence.
                  int fpos = Pos - this.History - (int)ref1;
                  // The distance minus one, wrapped into the window, must be below
                  // LocalLeftToEncode. That counter starts at the limit from the control block and
                  // grows by each byte encoded in this block.
                  if ((this.m_Mask & fpos - 1) < LocalLeftToEncode) {
                     if ((this.bigArray[Pos - fpos] & 255) == (this.bigArray[Pos] & 255)) {
                        int cpos;
                        // Extends the match while the bytes agree and the interval has not ended.
                        for(cpos = Pos + 1; (this.bigArray[cpos - fpos] & 255) == (this.bigArray[cpos] & 255) && cpos < aOffset; ++cpos) {
                        }

                        int k = cpos - Pos;
                        LocalLeftToEncode += k;
                        // match length uses a variable-length prefix code
                        int code = k - 1;
                        // Every match code starts with a 1 bit, and each tier's all-ones value is
                        // the prefix of the next. k of 1 to 3 takes 3 bits, 4 to 10 takes 6, 11 to
                        // 41 takes 11, and 42 to 296 takes 11 ones plus 8 bits. Longer matches
                        // take 11 ones, eight ones and k itself in 16 bits. Example: k 5 gives
                        // code 1 in the second tier and the 6-bit value 15.
                        if (code < 3) {
                           this.remember_bits(3, 1 | code << 1);
                        } else if ((code -= 3) < 7) {
                           this.remember_bits(6, 7 | code << 3);
                        } else if ((code -= 7) < 31) {
                           this.remember_bits(11, 63 | code << 6);
                        } else {
                           code -= 31;
                           OutPos = this.add_bits(aBuff, 11, 2047L, OutPos);
                           if (code < 255) {
                              this.remember_bits(8, (long)code);
                           } else {
                              OutPos = this.add_bits(aBuff, 8, 255L, OutPos);
                              this.remember_bits(16, (long)k);
                           }
                        }

                        // The remembered code is emitted after any escape prefixes so that the
                        // prefix bits come first in the stream.
                        OutPos = this.add_bits(aBuff, this.nrOfRememberedBits, this.rememberedBits, OutPos);
                        Pos = cpos;
                        // Otherwise the loop falls through and codes the byte at cpos as a
                        // literal, so a match is always followed by a literal inside an interval.
                        if (cpos >= aOffset) {
                           break;
                        }
                     } else {
                        // A lone 0 bit marks a tested candidate whose first byte differed.
                        this.add_zero_bit();
                     }
                  }
               }

               // literal: emit its rank code and move it halfway towards the front
               int j = this.bigArray[Pos] & 255;
               // Lookup maps a byte to its rank and ReverseLookup maps a rank to its byte. The
               // swap gives byte j rank rptr/2, and the byte that held that rank takes rptr: a
               // byte at rank 10 moves to 5 and the byte at 5 moves to 10.
               int rptr = this.bigArray[this.Lookup + j] & 255;
               ++Pos;
               int arpptr;
               int j2 = this.bigArray[arpptr = this.ReverseLookup + (rptr >>> 1)] & 255;
               this.bigArray[this.ReverseLookup + rptr] = (byte)j2;
               this.bigArray[arpptr] = (byte)j;
               this.bigArray[j2 + this.Lookup] = (byte)rptr;
               this.bigArray[this.Lookup + j] = (byte)(rptr >>> 1);
               // The code is taken from the rank before the swap.
               short val = EncodingTable[rptr];
               OutPos = this.add_bits(aBuff, val & 15, (long)((val & '\uffff') >>> 4), OutPos);
               ++LocalLeftToEncode;
            }

            int consumed = Pos - intervalStart;
            // give up compressing when the output grows faster than the consumed input
            if (OutPos - OutLimit > consumed) {
               // m_rptr advances only by what this interval consumed; everything after it goes out
               // raw.
               m_rptr += consumed;
               break intervals;
            }

            // An interval ends when its data is consumed or the output has reached maxpos.
            if (Pos >= aOffset || MaxFine >= maxpos) {
               m_rptr += consumed;
               break;
            }
         }
      }

      // Leftover bits go out as one final 16-bit word.
      if (this.nrOfPendingBits > 0) {
         this.store_ushort(aBuff, OutPos, (short)((int)(this.pendingBits & 65535L)));
         OutPos += 2;
         this.nrOfPendingBits -= 16;
      }

      this.store_ushort(aBuff, ncopy, (short)(m_rptr - RedPos & 65535));
      // the input not compressed follows raw after a length field
      int dcpos = OutPos + 2;
      // left counts the bytes the stream did not cover. dcend stops the copy at the array end, so
      // bytes that do not fit stay pending for the next call, because m_WriteBase moves only as
      // far as m_rptr.
      int left = WritePos - m_rptr;
      int dcend = aCount - dcpos > left ? dcpos + left : aCount;

      while(dcpos < dcend) {
         // Raw bytes are read from the window at the masked absolute position.
         aBuff[dcpos] = (byte)(this.bigArray[this.History + (this.m_Mask & m_rptr)] & 255);
         ++dcpos;
         ++m_rptr;
      }

      int tmpi = dcpos - OutPos - 2;
      this.store_ushort(aBuff, OutPos, (short)(tmpi & 65535));
      // the raw part takes at least two bytes
      int rOutPos = tmpi < 2 ? dcpos + (2 - tmpi) : dcpos;
      int consumedTotal = m_rptr - RedPos;
      int toEncode = 1;
      this.m_Buffers[0] = aBuff;
      this.m_NumBuffers = toEncode;
      this.m_Offsets[0] = 0;
      this.m_Lengths[0] = rOutPos;
      // Marks the covered and raw bytes as encoded; the next call starts from here.
      this.m_WriteBase += consumedTotal;
      return 1;
   }

   /**
    * Appends nrOfBits bits above those pending and writes at most one 16-bit word. Pending
    * therefore stays under 16 bits as long as each call adds no more than 16, and the method
    * returns the advanced output position.
    */
   private int add_bits(byte[] OutBuff, int nrOfBits, long Bits, int OutPos) {
      this.pendingBits |= Bits << this.nrOfPendingBits;
      this.nrOfPendingBits += nrOfBits;
      if (this.nrOfPendingBits >= 16) {
         this.store_ushort(OutBuff, OutPos, (short)((int)(this.pendingBits & '\uffff')));
         OutPos += 2;
         this.pendingBits >>>= 16;
         this.nrOfPendingBits -= 16;
      }

      return OutPos;
   }

   private void add_zero_bit() {
      // Counts one more bit without setting it, so the new bit reads as 0.
      ++this.nrOfPendingBits;
   }

   /**
    * Reads four bytes little-endian as an unsigned 32-bit value.
    */
   private long load_ulong(byte[] pMem, int pOffset) {
      return (long)(pMem[pOffset] & 255) | (long)(pMem[pOffset + 1] & 255) << 8 | (long)(pMem[pOffset + 2] & 255) << 16 | (long)(pMem[pOffset + 3] & 255) << 24;
   }

   private void remember_bits(int nrOfBits, long Bits) {
      this.rememberedBits = Bits;
      this.nrOfRememberedBits = nrOfBits;
   }

   /**
    * Copies the input into the window at the masked write position, splitting it at the window
    * end. Example with a 1024-byte window, write offset 1000 and 100 bytes: 24 bytes go to 1016 to
    * 1039 and 76 go to 16 to 91.
    */
   private void setup(byte[] pInBuffer, int pInOffset, int pInLength) {
      if ((this.m_WriteReached & this.m_Mask) + pInLength <= this.HistoryLength) {
         System.arraycopy(pInBuffer, pInOffset, this.bigArray, this.History + (this.m_WriteReached & this.m_Mask), pInLength);
      } else {
         int tlen = this.HistoryLength - (this.m_WriteReached & this.m_Mask);
         System.arraycopy(pInBuffer, pInOffset, this.bigArray, this.History + (this.m_WriteReached & this.m_Mask), tlen);
         System.arraycopy(pInBuffer, pInOffset + tlen, this.bigArray, this.History, pInLength - tlen);
      }

      this.m_WriteReached += pInLength;
   }

   /**
    * Writes the low 32 bits little-endian, matching load_ulong.
    */
   private void store_ulong(byte[] pMem, int pOffset, long pLong) {
      pMem[pOffset] = (byte)((int)(255L & pLong));
      pMem[pOffset + 1] = (byte)((int)(255L & pLong >>> 8));
      pMem[pOffset + 2] = (byte)((int)(255L & pLong >>> 16));
      pMem[pOffset + 3] = (byte)((int)(255L & pLong >>> 24));
   }

   /**
    * Writes two bytes little-endian, low byte first.
    */
   private void store_ushort(byte[] pMem, int pOffset, short pShort) {
      pMem[pOffset] = (byte)(pShort & 255);
      pMem[pOffset + 1] = (byte)(pShort >>> 8 & 255);
   }

   /**
    * Returns the internal array, not a copy; after reduce, entry 0 holds the block, and
    * offsets()[0] and lengths()[0] locate it.
    */
   public byte[][] buffers() {
      return this.m_Buffers;
   }

   @Override
   public void init(int speed, int maxmatch) {
      // speed is taken as the base-2 log of the window size. Example at speed 10: a 1024-byte
      // window, maxmatch capped at 512, limit 1024 - 512 - 6 = 506, and 7 hash bits giving 128
      // slots, mask 127 and hash shift 25.
      int historybits = speed;
      this.HistoryLength = 1 << historybits;
      int maxlimit = this.HistoryLength >>> 1;
      this.m_MaxLen = maxmatch;
      if (maxmatch > maxlimit) {
         this.m_MaxLen = maxlimit;
      }

      int limit = this.HistoryLength - this.m_MaxLen - 6;
      int bits = historybits - 3;
      this.bigArray = new byte[this.HistoryLength + 528];
      int i = 1 << bits;
      this.HashTable = new long[i];
      // The shift is 32 minus the hash bits, forced odd by the OR.
      this.bigArray[this.Control + 1] = (byte)(32 - bits | 1);
      this.store_ulong(this.bigArray, this.Control + 4, (long)(i - 1));
      this.store_ulong(this.bigArray, this.Control + 8, (long)limit);
      this.m_Mask = this.HistoryLength - 1;
      this.m_NumBuffers = this.m_WriteBase = this.m_WriteReached = 0;
      this.m_Buffers = new byte[2][];
      // Both entries point at bigArray until reduce replaces entry 0.
      this.m_Buffers[0] = this.m_Buffers[1] = this.bigArray;
      this.m_Offsets = new int[2];
      this.m_Lengths = new int[2];
      this.Lookup = this.History + this.HistoryLength;
      this.LookupLength = 256;
      this.ReverseLookup = this.Lookup + this.LookupLength;

      // Both rank tables start as the identity, so byte i begins at rank i.
      for(i = 0; i < 256; ++i) {
         byte tt = this.bigArray[this.Lookup + i] = (byte)i;
         this.bigArray[this.ReverseLookup + i] = tt;
      }

   }

   public int[] lengths() {
      return this.m_Lengths;
   }

   public int[] offsets() {
      return this.m_Offsets;
   }
}
