/*
 * Generates time-based token codes from a secret seed, a serial number and a stored clock value,
 * using one of two algorithms. generateToken copies the stored time and shifts it by whole
 * intervals. It then calls either seedToken, which runs nibble shifts, bit rotations and byte
 * mixing over the seed and a 30-second counter, or hashToken, which AES-encrypts a block of time,
 * PIN entry count, serial and tail bytes under an hour key. That hour key is either the seed base
 * itself or the last link of a year, month, day and hour chain of AES encryptions, each cached
 * until its calendar field changes. setSeed and setCurrentTime are needed before either algorithm,
 * and setSerialNumber before the hashed one, because those fields are read without null checks.
 */
package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.util.SecureBytes;

public class CipherBase
{

    // 1) Application settings
    private String szSerialNumber = null;
    /**
     * Decoded from the serial string by setSerialNumber; every AES block built here copies its
     * first 4 bytes into positions 8 to 11.
     */
    private byte[] serialbytes = null;
    /**
     * Seed length in bits, 64 to 128, which only toString reports.
     */
    private int iSeedLen = 0;
    private byte[] seed = null;
    /**
     * 0 selects seedToken and 1 selects hashToken.
     */
    private int iAlgorithm = 0;
    private int iTCLength = 8;
    private int iTCInterval = 60;
    /**
     * In buildSeed, mode 1 replaces the time bytes with filler, and any mode other than 0 copies
     * tailbytes into the last 4 bytes.
     */
    private int iMode = 0;
    private boolean bAddPIN = false;
    private SecureBytes szPIN = null; // PIN set by the application
    /**
     * Only takes effect with algorithm 1, where it turns on the year, month, day and hour key
     * chain in updateSeeds.
     */
    private boolean bTimeDerivedSeeds = false;
    private boolean bAppDerivedSeeds = false;
    /**
     * Only the low 8 bits reach the token, as byte 7 of the hashed block.
     */
    private int iPINEntryCount = 0;

    // 2) Variables that are stateful and change due to the time
    private CipherProvider ctTime = null; // time used for generation, set
    // separately from system time
    private byte[] ctTimeBytes = null;
    /**
     * Refreshed on each chained updateSeeds call; the year, month, day and hour derivations copy
     * its first 2, 3, 4 and 5 bytes.
     */
    private String szAppID = null;
    /**
     * Records which app ID seedbase was last derived for.
     */
    private String szAppSeedID = null;
    /**
     * Root key of the chain; it is either the seed array itself or a block derived from the app
     * ID.
     */
    private byte[] seedbase = null;
    private byte[] tailbytes = null; // 4 byte tail of the seed block
    /**
     * Calendar fields the cached seeds were built for; -1 never matches a real field, so it forces
     * a rebuild, and each level sets the next lower one to -1.
     */
    private int lastYear = 0;
    private int lastMonth = 0;
    private int lastDay = 0;
    private int lastHour = 0;
    private byte[] daySeed = null;
    private byte[] hourSeed = null;
    private byte[] monthSeed = null;
    private byte[] yearSeed = null;

    /**
     * One cipher shared by all derivations, each of which re-keys it, so a derivation must finish
     * before the next key is loaded.
     */
    AesBlockCipher aes = new AesBlockCipher();

    protected CipherBase()
    {
    }

    public void setMode(int param_cmode)
    {
        if ((param_cmode != 0) &&
            (param_cmode != 1) &&
            (param_cmode != 2) &&
            (param_cmode != 3)) {
            throw new IllegalArgumentException("invalid token generator mode set");
        }

        iMode = param_cmode;
    }


    // Pure SeedCode only uses up to 128-bits
    public void setSeed(byte[] b)
    {
        if (b == null)
            throw new IllegalArgumentException();

        // Accepts 8 to 16 bytes; for example a 10-byte array gives 80 bits.
        int bits = b.length * 8;

        if ((bits < 64) || (bits > 128))
            throw new IllegalArgumentException();

        iSeedLen = bits;
        // Copied so later changes to the caller's array do not alter the seed.
        seed = new byte[b.length];
        System.arraycopy(b, 0, seed, 0, b.length);
        lastYear = -1; // invalidate all seeds so we regenerate them for the new seed
    }

    public void setCurrentTime(CipherProvider param_current_time)
    {
        if (param_current_time == null)
            throw new IllegalArgumentException("a valid ISOTime instance is required");

        // Cloned so later changes to the caller's object do not move this generator's time.
        ctTime = param_current_time.clone();
    }


    private byte[] buildSeed(CipherProvider tc_time)
    {
        // Block layout: bytes 0 to 6 are year high, year low, month, day, hour, minute and second
        // in BCD, then the count, serial and tail or filler.
        byte[] seedvalue = new byte[16];

        if (iMode != 1) {
            System.arraycopy(tc_time.getBytes(7), 0, seedvalue, 0, 7);
        }
        else
            HexCodec.fill(seedvalue, 0, 0xAA, 7);

        seedvalue[7] = (byte) (iPINEntryCount & 0xFF);
        System.arraycopy(serialbytes, 0, seedvalue, 8, 4);

        if (iMode != 0) {
            System.arraycopy(tailbytes, 0, seedvalue, 12, 4);
        } else {
            HexCodec.fill(seedvalue, 12, 0xBB, 4);
        }

        // Encrypted under whatever key hashToken loaded into aes, the hour seed.
        aes.encryptInPlace(seedvalue);
        return seedvalue;
    }


    private String
    hashToken(CipherProvider tc_time)
    {
        byte[] tcseed = null;
        byte[] seedvalue = null;
        String result = null;
        int tc = 0;

        CipherProvider ctInterval = tc_time.clone();

        // Rounds down to a block of 4 intervals; with a 60 s interval and 1150 epoch seconds, it
        // rounds to 960, the difference is 190 and tc is 3.
        ctInterval.roundDownTo(iTCInterval * 4);
        int secondsFromInterval = tc_time.secondsSince(ctInterval);
        tc = secondsFromInterval / iTCInterval;
        // Runs before aes.init because the derivations re-key aes and may replace hourSeed.
        updateSeeds(ctInterval);

        // key with the hour seed
        aes.init(hourSeed, 0, 16, true);
        seedvalue = buildSeed(ctInterval);
        aes.reset();

        // pack the 32 bits for this interval into 8 BCD digits
        tcseed = packDigits(seedvalue, tc * 4);

        // The start is 8 - iTCLength and the count is iTCLength, so 6 digits start at digit 2.
        result = HexCodec.toHex(tcseed, (8 - iTCLength), iTCLength);

        return result;
    }

    // Original SEED Code
    private String
    seedToken(CipherProvider tc_time)
    {
        int counter = 0;
        int tc = 0;
        byte[] tc_seed;

        // A 24-bit count of 30-second steps.
        counter = tc_time.getIntervalCounter();

        int new_PAD;
        int chunk_len;

        // With 8 digits and a 60 s interval this gives 2 * 60 / 30 = 4 counter steps per computed
        // seed; 6 digits give 16 / 6 = 2, also 4.
        chunk_len = (16 / iTCLength) * iTCInterval / 30; // 16 digits per computed seed, 30 sec units

        // round down by chunk_len
        tc = (counter / chunk_len) * chunk_len;

        // position of the token code within the chunk
        new_PAD = (counter - tc) / (iTCInterval / 30);

        // With chunk 4, counter 4103 rounds to 4100 and new_PAD is 3 / 2 = 1, so the code starts
        // at digit 8 of the 16.
        tc_seed = computeSeed(tc, 4, 0);

        return HexCodec.toHex(tc_seed, (new_PAD * iTCLength), iTCLength);
    }

    public CipherProvider cloneTime()
    {
        return ctTime.clone();
    }

    public String
    generateToken(int offset)
    {
        CipherProvider time = cloneTime();
        // The offset counts whole intervals, so -1 means one interval earlier; addSeconds also
        // adds one more second.
        time.addSeconds(offset * iTCInterval);

        // 0: seed algorithm, 1: hashed seed algorithm
        switch (iAlgorithm) {
            case 0 :
                return seedToken(time);

            case 1 :
                return hashToken(time);
        }

        // Only reached if iAlgorithm holds another value, which setAlgorithm refuses.
        return "";
    }

    public void setInterval(int iIn)
    {
        if ((iIn < 10) || (iIn > 86400)) {
            throw new IllegalArgumentException("interval out of range");
        }

        iTCInterval = iIn;
    }

    public void setAlgorithm(int param_algorithm)
    {
        if ((param_algorithm != 0) && (param_algorithm != 1)) {
            throw new IllegalArgumentException("unsupported algorithm");
        }

        iAlgorithm = param_algorithm;
    }

    public void setTokenCodeLength(int param_digits)
    {
        if ((param_digits < 4) || (param_digits > 8)) {
            throw new IllegalArgumentException("display digits out of range");
        }

        iTCLength = param_digits;
    }

    private void updateSeeds(CipherProvider tc_time)
    {
        // look up the app specific seed bytes
        if (bAppDerivedSeeds == true) {
            if (szAppID.equals(szAppSeedID) == true) {

                deriveAppSeed();
            }
        }

        else {
            // The seed array itself, not a copy.
            seedbase = seed;
        }

        if (bTimeDerivedSeeds == false || iAlgorithm == 0) {
            if (hourSeed == null)
                hourSeed = new byte[16];
            // Without the chain, the hour key is simply the first 16 bytes of seedbase.
            System.arraycopy(seedbase, 0, hourSeed, 0, 16);

        }
        else {
            // Eight bytes, so every derivation's prefix is available.
            ctTimeBytes = tc_time.getBytes(8);

            // The year rebuild sets lastMonth to -1, so the month, day and hour checks below also
            // fire; a changed hour alone rebuilds only the hour seed.
            if (tc_time.getYear() != lastYear) {
                updateYearSeed(tc_time);
            }

            if (tc_time.getMonth() != lastMonth) {
                updateMonthSeed(tc_time);
            }

            if (tc_time.getDay() != lastDay) {
                updateDaySeed(tc_time);
            }

            if (tc_time.getHour() != lastHour) {
                updateHourSeed(tc_time);
            }
        }
    }

    private void deriveAppSeed()
    {
        // Keyed with the first 16 bytes of the seed.
        aes.init(seed, 0, 16, true);
        seedbase = new byte[16];
        System.arraycopy(serialbytes, 0, seedbase, 8, 4);
        System.arraycopy(HexCodec.fromHex(szAppID, 1, 4), 0, seedbase,
            12, 4);
        // The block holds 8 filler bytes, the serial, and 4 bytes decoded from the app ID.
        HexCodec.fill( seedbase, 0, 0xbb, 8);

        aes.encryptInPlace(seedbase);
        szAppSeedID = szAppID;
    }

    private void updateHourSeed(CipherProvider tc_time)
    {
        // Keyed by the day seed, with a block holding year, month, day and hour, filler, the
        // serial and filler.
        aes.init(daySeed, 0, 16, true);
        hourSeed = new byte[16];
        System.arraycopy(ctTimeBytes, 0, hourSeed, 0, 5);
        HexCodec.fill(hourSeed, 5, 0xAA, 3);

        System.arraycopy(serialbytes, 0, hourSeed, 8, 4);
        HexCodec.fill(hourSeed, 12, 0xBB, 4);

        aes.encryptInPlace(hourSeed);

        lastHour = tc_time.getHour();
    }

    private void updateYearSeed(CipherProvider tc_time)
    {
        // The top of the chain is keyed by seedbase and uses only the 2 year bytes.
        aes.init(seedbase, 0, 16, true);
        yearSeed = new byte[16];
        System.arraycopy(ctTimeBytes, 0, yearSeed, 0, 2);
        HexCodec.fill(yearSeed, 2, 0xAA, 6);

        System.arraycopy(serialbytes, 0, yearSeed, 8, 4);

        HexCodec.fill(yearSeed, 12, 0xBB, 4);

        aes.encryptInPlace(yearSeed);

        lastYear = tc_time.getYear();
        // Forces the month seed to rebuild from the new year seed.
        lastMonth = -1; // invalid for calculations
    }

    private void updateMonthSeed(CipherProvider tc_time)
    {
        // Keyed by the year seed, with the month added as a third BCD byte.
        aes.init(yearSeed, 0, 16, true);
        monthSeed = new byte[16];
        System.arraycopy(ctTimeBytes, 0, monthSeed, 0, 3);
        HexCodec.fill(monthSeed, 3, 0xAA, 5);

        System.arraycopy(serialbytes, 0, monthSeed, 8, 4);

        HexCodec.fill(monthSeed, 12, 0xBB, 4);

        aes.encryptInPlace(monthSeed);

        lastMonth = tc_time.getMonth();
        // Forces the day seed to rebuild from the new month seed.
        lastDay = -1;
    }

    private void updateDaySeed(CipherProvider tc_time)
    {
        // Keyed by the month seed, with the day added as a fourth BCD byte.
        aes.init(monthSeed, 0, 16, true);
        daySeed = new byte[16];
        System.arraycopy(ctTimeBytes, 0, daySeed, 0, 4);
        HexCodec.fill(daySeed, 4, 0xAA, 4);

        System.arraycopy(serialbytes, 0, daySeed, 8, 4);

        HexCodec.fill(daySeed, 12, 0xBB, 4);

        aes.encryptInPlace(daySeed);

        lastDay = tc_time.getDay();
        // Forces the hour seed to rebuild from the new day seed.
        lastHour = -1;
    }

    private void swapAndSubtract(byte[] seed)
    {
        byte temp = seed[4];
        // Byte 4 becomes 100 minus old byte 0 modulo 256, and byte 0 takes old byte 4; for example
        // 16 and 5 become 5 and 84, and byte 0 of 200 gives 156.
        seed[4] = (byte) ((100 - (int) (seed[0] & 0xFF)) & 0xFF);
        seed[0] = temp;
    }

    private void mixFirstByte(byte[] seed)
    {
        int scramble = ((seed[0] & 0x01) << 7) | ((seed[0] & 0xFF) >>> 1);
        scramble = scramble & 0xFF; // to make sure it is unsigned
        scramble -= 1;

        seed[0] = (byte) ((((scramble & 0x01) << 7) | ((scramble & 0xFF) >>> 1)) - 1 ^ seed[4]); // rotate right, subtract, mix

    }

    // Set the secret PIN
    public void setPIN(SecureBytes param_pin)
    {
        if (param_pin == null)
            throw new IllegalArgumentException("a valid string is required");

        szPIN = param_pin;
    }

    private void adjustDigits(byte[] x1, byte[] x2)
    {
        int out;
        int out2;
        int cout;
        int i;
        // The running sum of x2 nibbles modulo 5 starts from nibble 15. Each nibble of x1 above 9
        // loses 2 + 2 * cout and is reduced modulo 10, so 12 with cout 3 becomes 4, and 15 with
        // cout 0 becomes 3.
        cout = HexCodec.getNibble(x2, 15) % 5;

        for (i = 0; i < 16; ++i) {
            cout += HexCodec.getNibble(x2, i);
            cout %= 5;

            out = HexCodec.getNibble(x1, i);

            if (out > 9) {
                out2 = out - (2 + 2 * cout);
                out2 %= 10;
                HexCodec.setNibble(x1, i, out2);
            }
        }
    }

    public void setSerialNumber(String param_serial_number)
    {
        if (param_serial_number == null)
            throw new IllegalArgumentException("a valid string is required");

        szSerialNumber = param_serial_number;
        serialbytes = HexCodec.fromHex(szSerialNumber, 4, 1);
        lastYear = -1; // invalidate all seeds so we regenerate them for the new serial
    }

    private
    byte[] packDigits(byte[] seedIn, int offset)
    {
        long ltmp = 0;
        byte[] seedOut = new byte[4];
        byte[] token = new byte[8];

        // fold 4 bytes into a value below 10^8, which is exactly 8 digits
        for (int i = 0; i < 4; ++i) {
            // For bytes FF FF FF FF the value reaches 4294967295 and leaves 94967295, which
            // becomes BCD bytes 0x94 0x96 0x72 0x95.
            ltmp = ((ltmp << 8) + (seedIn[offset + i] & 0xFF)) % 100000000;
        }

        // prepare long storing final max. 8 digits from long -> bcd -> hex
        for (int i = 7; i >= 0; --i) {
            // The lowest digit goes into index 7.
            token[i] = (byte) ((byte) (ltmp % 10) & (byte) 0xf);
            ltmp /= 10;
        }

        for (int i = 0; i < 4; ++i) {
            seedOut[i] = (byte) ((token[i * 2] << 4) | token[i * 2 + 1]);
        }

        return seedOut;
    }

    public void setPINEntryCount(int count)
    {
        // No range check; buildSeed keeps only the low 8 bits.
        iPINEntryCount = count;
    }

    public void setTimeDerivedSeeds(boolean param_perAuthDerive)
    {
        bTimeDerivedSeeds = param_perAuthDerive;
    }


    private void mixNibbles(byte[] x1, byte[] x2)
    {
        int n = 0;
        int mi = 0;
        int count = 0;
        int xi = 0;
        int xo = 0;

        for (n = 0; n < 16; ++n) {
            // For each n, nibbles 0 to 15 - n of x1 form one bit string that is rotated left by
            // one bit as many times as nibble n of x2. Each nibble shifts up and takes the top bit
            // of the nibble after it.
            for (count = HexCodec.getNibble(x2, n), mi = 0; mi < count; ++mi) {
                for (xo = 0, xi = 15 - n; xi >= 0; --xi) {
                    int data = HexCodec.getNibble(x1, xi);

                    HexCodec.setNibble(x1, xi, (data << 1 & 0xf) | xo);
                    xo = (data & 0x8) >>> 3;
                }
                // wrap the carry into the last nibble of the range
                HexCodec.setNibble(x1, 15 - n, (HexCodec.getNibble(x1, 15 - n) & 0xe) | xo);
            }
        }
    }

    private void feistel(byte[] data1, byte[] data2, int rounds)
    {
        for (int round = 1; round <= rounds; round++) {
            int j = 1;
            // After 64 one-bit rotations, the first 8 bytes of data2 are back in place, so each
            // step tests the next bit of data2 against data1's current top bit.
            while (j <= 64) {
                if (((data2[0] ^ data1[0]) & 0x80) != 0) {
                    swapAndSubtract(data1);
                }
                else {
                    mixFirstByte(data1);
                }

                rotateBitsLeft(data1);
                rotateBitsLeft(data2);
                j++;
            }

            for (int i = 0; i < 8; i++) {
                // Only the first 8 bytes of data2 take part, even when the seed is 16 bytes.
                data2[i] ^= data1[i];
            }
        }
    }

    private byte[] computeSeed(int counter, int rounds, int countermsb)
    {
        byte[] data1 = new byte[8];
        byte[] data2 = new byte[seed.length];

        // A copy, so the mixing never alters the stored seed.
        System.arraycopy(seed, 0, data2, 0, seed.length);
        fillCounter(data1, counter);
        mixNibbles(data1, data2);
        feistel(data1, data2, rounds);
        mixNibbles(data1, data2);

        // The only call in this file passes 0, so digit adjustment always runs.
        if (countermsb == 0)
            adjustDigits(data1, data2);

        return data1;
    }

    // rotates the first 8 bytes left by one bit
    private void rotateBitsLeft(byte[] buffer)
    {
        // Treats bytes 0 to 7 as one big-endian 64-bit value, so 0x80 00 00 00 00 00 00 00 becomes
        // 00 00 00 00 00 00 00 01.
        int carryBit = (buffer[0] & 0x80) >> 7;    //most significant bit

        for (int i = 7; i >= 0; --i) {
            byte b = buffer[i];
            // temp hold next  carry bit
            byte temp = (byte) ((b & 0x80) >> 7);

            // rotate bits over one
            int bb = b << 1;
            int tt = (carryBit | bb);
            buffer[i] = (byte) tt;

            // save next carry
            carryBit = temp;
        }

    }

    private void fillCounter(byte[] t, int nTokenCode)
    {
        // the low 24 bits of the counter fill bytes 0-2 and 4-6
        for (int i = 2; i >= 0; --i) {
            // Bits above 24 are dropped; for example 0x123456 fills t with 12 34 56 56 12 34 56
            // 56.
            t[i + 4] = t[i] = (byte) (nTokenCode & 0xFF);
            nTokenCode >>>= 8;
        }
        t[3] = t[2]; //4th byte
        t[7] = t[6];    //8th byte
    }

    @Override
    public String
    toString()
    {
        return this.getClass().getName() + "[" +
            "szSerialNumber=" + szSerialNumber + "," +
            "iSeedLen=" + iSeedLen + "," +
            "iAlgorithm=" + iAlgorithm + "," +
            "iTCLength=" + iTCLength + "," +
            "iTCInterval=" + iTCInterval + "," +
            "iMode=" + iMode + "," +
            "bAddPIN=" + bAddPIN + "," +
            "szPIN=" + szPIN + "," +
            "iPINEntryCount=" + iPINEntryCount + "," +
            "bTimeDerivedSeeds=" + bTimeDerivedSeeds + "," +
            "bAppDerivedSeeds=" + bAppDerivedSeeds + "," +
            "szAppID=" + szAppID + "," +
            "szAppSeedID=" + szAppSeedID + "" +
            "]";
    }
}
