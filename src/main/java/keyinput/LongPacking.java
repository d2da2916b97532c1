package keyinput;

public abstract class LongPacking {

    public static final int unpackHigh(long j) {
        // The arithmetic shift keeps the upper 32 bits and drops the low half.
        return (int) (j >> 32);
    }


    /**
    * Packs the value into the high 32 bits of a long.
    * @param i value to pack
    * @return packed value
    */
   public static final long packHigh(int i) {
       // The low half is always zero. For example, packHigh(3) passes 3 << 32 = 12884901888.
       return PackedKey.create(((long) i << 32) | (((long) 0) & 4294967295L));
   }
}
