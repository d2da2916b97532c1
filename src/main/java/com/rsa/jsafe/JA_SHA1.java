/*
 * Computes the SHA-1 message digest incrementally: digestInit loads the five 32-bit chaining
 * words, digestUpdate buffers input into 64-byte blocks and hands each full block to
 * SHA1Transform, and digestFinal appends the padding and bit length and then writes the 20-byte
 * result with getState. The object keeps this running state between calls, so the order must be
 * digestInit, any number of digestUpdate calls, then one digestFinal, and digestInit again before
 * the object is reused. Besides the digest itself, it can prepend a fixed 15-byte prefix to a
 * stored digest (derEncode), report its sizes, and be cloned in the middle of a computation so
 * that both copies can go on separately.
 */
package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Serves as the digest behind several interfaces; clone is overridden so that a copy taken
 * mid-stream carries the buffered bytes and count with it.
 */
class JA_SHA1
    extends JSAFE_Object
    implements JA_AlgaeDigest, JA_OAEPDigest,
               JA_MGFUnderlyingAlgorithm, Cloneable, Serializable
{

    private static final int A_INDEX = 0;
    private static final int B_INDEX = 1;
    private static final int C_INDEX = 2;
    private static final int D_INDEX = 3;
    private static final int E_INDEX = 4;
    /**
     * Value that clearSensitiveData stores in objectState.
     */
    private static final int NOT_INITIALIZED=1;
    private static final int SHA1_OUTPUT_SIZE=20;
    private static final int SHA1_BLOCK_SIZE=64;
    /**
     * The five chaining words, updated once per 64-byte block by SHA1Transform; after digestFinal
     * they hold the digest.
     */
    protected int state1=0;
    protected int state2=0;
    protected int state3=0;
    protected int state4=0;
    protected int state5=0;
    /**
     * Message schedule of 80 words, rebuilt from scratch for each block; it is a field so the
     * array is allocated once rather than on every block.
     */
    private int xArray[] = new int[80];
    /**
     * Total bytes fed through digestUpdate since digestInit, including the padding added at the
     * end; count & 63 is the number of bytes waiting in contextBuffer.
     */
    protected long count=0;
    /**
     * Holds the bytes of a block that is not yet full; only the first count & 63 entries are
     * meaningful.
     */
    private byte contextBuffer[] = new byte[64];
    private int objectState;
    private static final int SHA1_FINALIZED=3;
    /**
     * Size in bytes of the big-endian bit-length field appended by digestAddFinalPad.
     */
    private static final int SHA1_PAD_SIZE=8;
    private static final int SHA1_INITIALIZED=2;

    /**
     * Fixed 15 bytes that derEncode writes ahead of the 20 digest bytes, giving an encoded size of
     * 35.
     */
    private static final byte ENCODE_PREFIX[] = {
        (byte)0x30, (byte)0x21, (byte)0x30, (byte)0x09, (byte)0x06, (byte)0x05,
        (byte)0x2b, (byte)0x0e, (byte)0x03, (byte)0x02, (byte)0x1a, (byte)0x05,
        (byte)0x00, (byte)0x04, (byte)0x14
    };
    JA_SHA1() { }

    /**
     * Accepts only a null or empty array; setInstantiationParameters throws for anything else.
     */
    JA_SHA1(int[] params)
        throws JSAFE_InvalidParameterException
    {
        setInstantiationParameters(params);
        return;
    }

    /**
     * Compresses one 64-byte block starting at input[offset] into the chaining words; the caller
     * must make sure offset+64 does not pass the end of input.
     */
    private
    void SHA1Transform(byte[] input, int offset)
    {

        // Working copies of the chaining words; they are added back into state1..state5 only after
        // all 80 steps.
        int tempA = this.state1;
        int tempB = this.state2;
        int tempC = this.state3;
        int tempD = this.state4;
        int tempE = this.state5;

        int pos =0;
        int Op1;
        // Loads the 16 words of the block big-endian: bytes 0x01 0x02 0x03 0x04 become 0x01020304;
        // & 0xff stops sign extension of negative bytes.
        for (pos=0; pos < 16; pos++)
            {
                xArray[pos] =
                    ((input[offset++]&0xff) << 24) |
                    ((input[offset++]&0xff) << 16) |
                    ((input[offset++]&0xff) << 8) |
                    (input[offset++]&0xff);
            }


        // Extends the 16 words to 80: each new word XORs the words 3, 8, 14 and 16 places back and
        // rotates the result left by 1 bit.
        for (pos=16; pos < 80; pos++)
            {
                Op1= this.xArray[pos-3] ^ this.xArray[pos-8] ^
                    this.xArray[pos-14] ^ this.xArray[pos-16];
                this.xArray[pos] = (Op1 << 1) | (Op1 >>> (32-1));
            }

        // The 80 steps are written out in full, and pos is pre-incremented so that they read
        // xArray[0] through xArray[79]. Instead of moving the five values along after each step,
        // the roles of the variables rotate: the first step stores its new value in tempE and
        // rotates tempB left by 30, and the next step treats tempE as the newest word. Five steps
        // bring the names back to their starting roles.
        pos=0;

        // rounds 0-19
        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempB & tempC) | ((~tempB) & tempD))+(this.xArray[pos]+0x5a827999);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempA & tempB) | ((~tempA) & tempC))+(this.xArray[++pos]+0x5a827999);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempE & tempA) | ((~tempE) & tempB))+(this.xArray[++pos]+0x5a827999);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempD & tempE) | ((~tempD) & tempA))+(this.xArray[++pos]+0x5a827999);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempC & tempD) | ((~tempC) & tempE))+(this.xArray[++pos]+0x5a827999);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempB & tempC) | ((~tempB) & tempD))+(this.xArray[++pos]+0x5a827999);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempA & tempB) | ((~tempA) & tempC))+(this.xArray[++pos]+0x5a827999);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempE & tempA) | ((~tempE) & tempB))+(this.xArray[++pos]+0x5a827999);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempD & tempE) | ((~tempD) & tempA))+(this.xArray[++pos]+0x5a827999);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempC & tempD) | ((~tempC) & tempE))+(this.xArray[++pos]+0x5a827999);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempB & tempC) | ((~tempB) & tempD))+(this.xArray[++pos]+0x5a827999);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempA & tempB) | ((~tempA) & tempC))+(this.xArray[++pos]+0x5a827999);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempE & tempA) | ((~tempE) & tempB))+(this.xArray[++pos]+0x5a827999);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempD & tempE) | ((~tempD) & tempA))+(this.xArray[++pos]+0x5a827999);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempC & tempD) | ((~tempC) & tempE))+(this.xArray[++pos]+0x5a827999);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempB & tempC) | ((~tempB) & tempD))+(this.xArray[++pos]+0x5a827999);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempA & tempB) | ((~tempA) & tempC))+(this.xArray[++pos]+0x5a827999);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempE & tempA) | ((~tempE) & tempB))+(this.xArray[++pos]+0x5a827999);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempD & tempE) | ((~tempD) & tempA))+(this.xArray[++pos]+0x5a827999);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempC & tempD) | ((~tempC) & tempE))+(this.xArray[++pos]+0x5a827999);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        // rounds 20-39
        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]+0x6ed9eba1);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]+0x6ed9eba1);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]+0x6ed9eba1);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]+0x6ed9eba1);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]+0x6ed9eba1);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]+0x6ed9eba1);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]+0x6ed9eba1);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]+0x6ed9eba1);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]+0x6ed9eba1);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]+0x6ed9eba1);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]+0x6ed9eba1);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]+0x6ed9eba1);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]+0x6ed9eba1);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]+0x6ed9eba1);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]+0x6ed9eba1);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]+0x6ed9eba1);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]+0x6ed9eba1);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]+0x6ed9eba1);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]+0x6ed9eba1);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]+0x6ed9eba1);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        // rounds 40-59
        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempC | tempD) & tempB | tempC & tempD)+(this.xArray[++pos]-0x70e44324);
        tempB = (tempB << 30) | (tempB >>> (32-30));
        // In steps 40 to 59 the function (x | y) & z | x & y gives the majority bit of its three
        // inputs, and subtracting the constant gives the same 32-bit wraparound result as adding
        // its two's complement.
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempB | tempC) & tempA | tempB & tempC)+(this.xArray[++pos]-0x70e44324);
        tempA = (tempA << 30) | (tempA >>> (32-30));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempA | tempB) & tempE | tempA & tempB)+(this.xArray[++pos]-0x70e44324);
        tempE = (tempE << 30) | (tempE >>> (32-30));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempE | tempA) & tempD | tempE & tempA)+(this.xArray[++pos]-0x70e44324);
        tempD = (tempD << 30) | (tempD >>> (32-30));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempD | tempE) & tempC | tempD & tempE)+(this.xArray[++pos]-0x70e44324);
        tempC = (tempC << 30) | (tempC >>> (32-30));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempC | tempD) & tempB | tempC & tempD)+(this.xArray[++pos]-0x70e44324);
        tempB = (tempB << 30) | (tempB >>> (32-30));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempB | tempC) & tempA | tempB & tempC)+(this.xArray[++pos]-0x70e44324);
        tempA = (tempA << 30) | (tempA >>> (32-30));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempA | tempB) & tempE | tempA & tempB)+(this.xArray[++pos]-0x70e44324);
        tempE = (tempE << 30) | (tempE >>> (32-30));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempE | tempA) & tempD | tempE & tempA)+(this.xArray[++pos]-0x70e44324);
        tempD = (tempD << 30) | (tempD >>> (32-30));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempD | tempE) & tempC | tempD & tempE)+(this.xArray[++pos]-0x70e44324);
        tempC = (tempC << 30) | (tempC >>> (32-30));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempC | tempD) & tempB | tempC & tempD)+(this.xArray[++pos]-0x70e44324);
        tempB = (tempB << 30) | (tempB >>> (32-30));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempB | tempC) & tempA | tempB & tempC)+(this.xArray[++pos]-0x70e44324);
        tempA = (tempA << 30) | (tempA >>> (32-30));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempA | tempB) & tempE | tempA & tempB)+(this.xArray[++pos]-0x70e44324);
        tempE = (tempE << 30) | (tempE >>> (32-30));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempE | tempA) & tempD | tempE & tempA)+(this.xArray[++pos]-0x70e44324);
        tempD = (tempD << 30) | (tempD >>> (32-30));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempD | tempE) & tempC | tempD & tempE)+(this.xArray[++pos]-0x70e44324);
        tempC = (tempC << 30) | (tempC >>> (32-30));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            ((tempC | tempD) & tempB | tempC & tempD)+(this.xArray[++pos]-0x70e44324);
        tempB = (tempB << 30) | (tempB >>> (32-30));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            ((tempB | tempC) & tempA | tempB & tempC)+(this.xArray[++pos]-0x70e44324);
        tempA = (tempA << 30) | (tempA >>> (32-30));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            ((tempA | tempB) & tempE | tempA & tempB)+(this.xArray[++pos]-0x70e44324);
        tempE = (tempE << 30) | (tempE >>> (32-30));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            ((tempE | tempA) & tempD | tempE & tempA)+(this.xArray[++pos]-0x70e44324);
        tempD = (tempD << 30) | (tempD >>> (32-30));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            ((tempD | tempE) & tempC | tempD & tempE)+(this.xArray[++pos]-0x70e44324);
        tempC = (tempC << 30) | (tempC >>> (32-30));

        // rounds 60-79
        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]-0x359d3e2a);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        // Steps 60 to 79 use XOR of the three words again, as in steps 20 to 39, but with a
        // different constant, which is also subtracted.
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]-0x359d3e2a);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]-0x359d3e2a);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]-0x359d3e2a);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]-0x359d3e2a);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]-0x359d3e2a);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]-0x359d3e2a);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]-0x359d3e2a);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]-0x359d3e2a);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]-0x359d3e2a);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]-0x359d3e2a);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]-0x359d3e2a);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]-0x359d3e2a);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]-0x359d3e2a);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]-0x359d3e2a);
        tempC = ((tempC << 30) | (tempC >>> (32-30)));

        tempE = tempE + ((tempA << 5) | (tempA >>> (32-5)))+
            (tempB ^ tempC ^ tempD)+(this.xArray[++pos]-0x359d3e2a);
        tempB = ((tempB << 30) | (tempB >>> (32-30)));
        tempD = tempD + ((tempE << 5) | (tempE >>> (32-5)))+
            (tempA ^ tempB ^ tempC)+(this.xArray[++pos]-0x359d3e2a);
        tempA = ((tempA << 30) | (tempA >>> (32-30)));
        tempC = tempC + ((tempD << 5) | (tempD >>> (32-5)))+
            (tempE ^ tempA ^ tempB)+(this.xArray[++pos]-0x359d3e2a);
        tempE = ((tempE << 30) | (tempE >>> (32-30)));
        tempB = tempB + ((tempC << 5) | (tempC >>> (32-5)))+
            (tempD ^ tempE ^ tempA)+(this.xArray[++pos]-0x359d3e2a);
        tempD = ((tempD << 30) | (tempD >>> (32-30)));
        tempA = tempA + ((tempB << 5) | (tempB >>> (32-5)))+
            (tempC ^ tempD ^ tempE)+(this.xArray[++pos]-0x359d3e2a);


        // Folds the block result into the running state with wraparound 32-bit addition, which
        // chains this block into the next one.
        this.state1+=tempA;
        this.state2+=tempB;
        // Completes the 30-bit rotation that belongs to the 80th step; it is done here, before
        // tempC is added, because that step leaves tempC unrotated.
        tempC= ((tempC << 30) | (tempC >>> (32-30)));
        this.state3+=tempC;
        this.state4+=tempD;
        this.state5+=tempE;
        return;
    }


    /**
     * Zeroes the buffered input, the chaining words and the schedule, and marks the object as not
     * initialized; digestInit is needed before the object can digest again.
     */
    public void clearSensitiveData()
    {
        for(int pos=0;pos<this.contextBuffer.length;pos=pos+1)
            this.contextBuffer[pos]=0;
        this.state1=0;
        this.state2=0;
        this.state3=0;
        this.state4=0;
        this.state5=0;
        for(int pos=0;pos<this.xArray.length;pos=pos+1)
            this.xArray[pos]=0;

        this.objectState=this.NOT_INITIALIZED;
        return;
    }

    /**
     * Builds the copy through newEmptyObject, so a subclass that overrides that method gets its
     * own type back. The arrays are cloned rather than shared, so updates to one copy do not
     * change the other's buffer or schedule.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        JA_SHA1 clone=newEmptyObject();
        clone.state1=this.state1;
        clone.state2=this.state2;
        clone.state3=this.state3;
        clone.state4=this.state4;
        clone.state5=this.state5;
        if(this.xArray!=null)
            clone.xArray=(int[])this.xArray.clone();
        clone.count=this.count;
        if(this.contextBuffer!=null)
            clone.contextBuffer=(byte[])this.contextBuffer.clone();
        clone.objectState=this.objectState;
        return clone;
    }

    /**
     * Writes the 15 prefix bytes to output[dPos], then copies 20 bytes from storage[sPos] after
     * them and returns 35. Output needs 35 bytes of room from dPos and storage needs 20 from sPos.
     */
    public int derEncode(byte[] storage, int sPos,
                         byte[] output, int dPos)
    {
        int storageLength=20+this.ENCODE_PREFIX.length;
        for(int pos=0;pos<this.ENCODE_PREFIX.length;pos++)
            {
                output[dPos++]=ENCODE_PREFIX[pos];
            }
        // Starting pos at the prefix length makes this loop run exactly 20 times, one for each
        // digest byte.
        for(int pos=this.ENCODE_PREFIX.length;pos<storageLength;pos++)
            {
                output[dPos++]=storage[sPos++];
            }
        return storageLength;
    }

    /**
     * Adds one 0x80 byte, then zero bytes, then the message length in bits, so that the total
     * input ends exactly on a 64-byte boundary.
     */
    void digestAddFinalPad()
    {
        // Need a block to store the pad.
        // The pad has a one bit, followed by zero bits to bring it up to
        // the size of the pad, followed by an eight byte size.
        int checkPosition = (int) (this.count & (this.SHA1_BLOCK_SIZE-1));
        int padSize;
        // if the pad and the length fit into the current block, pad up to its end,
        // otherwise pad into the next block.
        if(checkPosition<(this.SHA1_BLOCK_SIZE-this.SHA1_PAD_SIZE))
            padSize=(this.SHA1_BLOCK_SIZE-this.SHA1_PAD_SIZE)-checkPosition;

        else
            padSize=(2*this.SHA1_BLOCK_SIZE-this.SHA1_PAD_SIZE)-checkPosition;
        // A new Java array starts zeroed, so only the leading 0x80 has to be set.
        byte [] pad=new byte[padSize];
        pad[0]= (byte) 0x80;

        // add the message length to the end.
        long Bits= this.count << 3;
        byte length[] = new byte[8];

        // Stores the 64-bit bit count big-endian, with the most significant byte in length[0].
        length[7] = (byte)(Bits & 0xFF);
        length[6] = (byte)((Bits >> 8) & 0xFF);
        length[5] = (byte)((Bits >> 16) & 0xFF);
        length[4] = (byte)((Bits >> 24) & 0xFF);
        length[3] = (byte)((Bits >> 32) & 0xFF);
        length[2] = (byte)((Bits >> 40) & 0xFF);
        length[1] = (byte)((Bits >> 48) & 0xFF);
        length[0] = (byte)((Bits >> 56) & 0xFF);
        digestUpdate(pad,0,pad.length);
        digestUpdate(length,0,length.length);
        return;
    }

    /**
     * Pads, writes the 20 digest bytes to digest[pos] and returns 20; the caller must supply 20
     * bytes of room. The state is not reset here, so calling digestInit is required before
     * digesting another message.
     */
    public int digestFinal(byte[] digest, int pos)
    {
        digestAddFinalPad();
        getState(digest,pos);
        return SHA1_OUTPUT_SIZE;
    }

    /**
     * Resets count and loads the five starting chaining values that every SHA-1 computation begins
     * from; it leaves contextBuffer as it is, which is harmless because count 0 means no buffered
     * bytes are in use.
     */
    public void digestInit()
    {
        this.count=0;
        this.state1=0x67452301;
        this.state2=0xefcdab89;
        this.state3=0x98badcfe;
        this.state4=0x10325476;
        this.state5=0xc3d2e1f0;
        return;
    }

    /**
     * Appends length bytes from data[offset]: it first tops up any partial block in contextBuffer,
     * then transforms whole 64-byte blocks straight from data, and then buffers what is left. A
     * length of zero or less changes nothing.
     */
    public void digestUpdate(byte[] data, int offset, int length)
    {
        int InputRemaining;
        int InputOffset=offset;
        int RemainingSpace;
        int FirstEmptyPosition;

        if(length<=0)
            return;
        // Because the block size is 64, a power of two, masking with 63 gives count modulo 64, the
        // next free slot in contextBuffer.
        FirstEmptyPosition=(int)(this.count &
                             (this.SHA1_BLOCK_SIZE-1));
        RemainingSpace=(int)(this.SHA1_BLOCK_SIZE
                             -FirstEmptyPosition);
        InputRemaining=length;

        // count is raised by the full length before any processing, since the later steps do not
        // use it.
        this.count+=length;
        // Example: with count 70, 6 bytes are buffered and 58 slots are free. A 100-byte input
        // copies 58 bytes, transforms the buffer, leaves 42 bytes, skips the loop because 42 is
        // not above 63, and buffers those 42 at position 0. count is then 170, and 170 & 63 = 42.
        if(InputRemaining>=RemainingSpace)
            {
                // If the buffer is empty there is nothing to top up, and the loop below can take
                // full blocks directly from data with no copy.
                if(FirstEmptyPosition!=0)
                    {
                        System.arraycopy(data,InputOffset,
                                         this.contextBuffer,
                                         FirstEmptyPosition,RemainingSpace);
                        InputOffset+=RemainingSpace;
                        SHA1Transform(this.contextBuffer,0);
                        InputRemaining-=RemainingSpace;
                        FirstEmptyPosition=0;
                    }
                // Full blocks are transformed in place inside the caller's array; the loop stops
                // with fewer than 64 bytes left.
                while(InputRemaining>63)
                    {

                        SHA1Transform(data,InputOffset);
                        InputRemaining-=64;
                        InputOffset+=64;
                        FirstEmptyPosition=0;
                    }
            }

        // Saves the leftover bytes, which is always fewer than 64, at the buffer's first free
        // slot; when no block was processed this is the whole input placed after the bytes already
        // buffered.
        System.arraycopy(data,InputOffset,this.contextBuffer,
                         FirstEmptyPosition,InputRemaining);
        return;
    }

    /**
     * Wipes the state and buffers when the garbage collector finalizes the object.
     */
    protected void finalize()
    {
        this.clearSensitiveData();
        return;
    }
    public String getAlgorithm()
    {
        return "SHA1";
    }

    public int getBlockSize()
    {
        return this.SHA1_BLOCK_SIZE;
    }

    /**
     * Number of bytes fed in since digestInit, padding included once digestFinal has run.
     */
    protected long getCount()
    {
        return this.count;
    }

    /**
     * Returns null if JA_AlgID.derEncodeAlgID throws, because the exception is caught and
     * discarded.
     */
    public byte[] getDERAlgorithmID()
    {
        byte[] id=null;
        try
            {

                id=JA_AlgID.derEncodeAlgID("SHA1",
                                           35,
                                           37,
                                           null,0,0);
            }
        catch(JSAFE_Exception e)
            {}
        return id;
    }

    public int getDigestSize()
    {
        return this.SHA1_OUTPUT_SIZE;
    }

    public int getEncodedDigestSize()
    {
        // 15 prefix bytes plus 20 digest bytes, the same 35 that derEncode returns.
        return ENCODE_PREFIX.length + this.SHA1_OUTPUT_SIZE;
    }

    /**
     * There are no instantiation parameters, so an empty array is returned.
     */
    public int[] getInstantiationParameters()
    {
        return new int[0];
    }

    public int getPadSize()
    {
        return SHA1_PAD_SIZE;
    }


    /**
     * Writes the five chaining words big-endian as 20 bytes from storage[sPos]. Masking with 0xff
     * gives the same byte whether the top byte is taken with >> or >>>.
     */
    void getState(byte[] storage, int sPos)
    {
        storage[sPos] =
            (byte) ((this.state1 >>> 24) & 0xff);
        storage[sPos+1] =
            (byte) ((this.state1 >> 16) & 0xff);
        storage[sPos+2] =
            (byte) ((this.state1 >> 8) & 0xff);
        storage[3+sPos] = (byte) (this.state1 & 0xff);

        storage[4+sPos] =
            (byte) ((this.state2 >>> 24) & 0xff);
        storage[5+sPos] =
            (byte) ((this.state2 >> 16) & 0xff);
        storage[6+sPos] =
            (byte) ((this.state2 >> 8) & 0xff);
        storage[7+sPos] = (byte) (this.state2 & 0xff);

        storage[8+sPos] =
            (byte) ((this.state3 >>> 24) & 0xff);
        storage[9+sPos] =
            (byte) ((this.state3 >> 16) & 0xff);
        storage[10+sPos] =
            (byte) ((this.state3 >> 8) & 0xff);
        storage[11+sPos] =
            (byte) (this.state3 & 0xff);

        storage[12+sPos] =
            (byte) ((this.state4 >>> 24) & 0xff);
        storage[13+sPos] =
            (byte) ((this.state4 >> 16) & 0xff);
        storage[14+sPos] =
            (byte) ((this.state4 >> 8) & 0xff);
        storage[15+sPos] = (byte) (this.state4 & 0xff);

        storage[16+sPos] =
            (byte) ((this.state5 >>> 24) & 0xff);
        storage[17+sPos] =
            (byte) ((this.state5 >> 16) & 0xff);
        storage[18+sPos] =
            (byte) ((this.state5 >> 8) & 0xff);
        storage[19+sPos] = (byte) (this.state5 & 0xff);
        return;
    }

    /**
     * Factory used by clone; a subclass overrides it so that clone returns an instance of the
     * subclass.
     */
    protected JA_SHA1 newEmptyObject()
    {
        return new JA_SHA1();
    }

    /**
     * Ignores its arguments: there is no algorithm-specific data to set.
     */
    public void setAlgorithmBER(byte[] storage, int sPos)
    {
        return;
    }

    /**
     * Null or an empty array is accepted and does nothing; an array with any elements throws,
     * because SHA-1 takes no parameters.
     */
    public void setInstantiationParameters(int[] parameters)
        throws JSAFE_InvalidParameterException
    {
        if (parameters == null || parameters.length == 0)
        {
            return;
        }
        throw new JSAFE_InvalidParameterException(
          "Wrong Number of parameters: expected none.");
    }
}
