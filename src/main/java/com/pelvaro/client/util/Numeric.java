package com.pelvaro.client.util;

/**
 * This class provides methods needed by the rest of the package to handle
 * numeric conversions. In Java the byte value 0xFF is a -1. We need to export
 * data using Unsigned fields.
 */
public class Numeric
{
    /**
     * This method takes a signed byte and returns a corresponding unsigned
     * short.
     */
    public static short AsUnsigned(byte signed)
    {
        // For example, (byte)0xFF is -1 and becomes 255.
        if (signed >= 0)
            return (short)signed;
        return (short)((int)signed + 256);
    }
    /**
     * This method takes a signed short and returns a corresponding unsigned
     * integer.
     */
    public static int AsUnsigned(short signed)
    {
        if (signed >= 0)
            return (int)signed;
        // For example, (short)0x8000 is -32768 and becomes 32768.
        return (int)signed + 65536;
    }
    /**
     * This method takes a signed integer and returns a corresponding unsigned
     * long.
     */
    public static long AsUnsigned(int signed)
    {
        if (signed >= 0)
            return (long)signed;
        // The constant is 2^32 and must be long. For example, -1 becomes 4294967295.
        return (long)signed + 4294967296L;
    }
}
