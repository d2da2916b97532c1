package app.cgp;

import com.pelvaro.hdx.client.capability.QosCapability;

import java.net.ProtocolException;

/**
 * Reader class for running through a byte buffer
 */
public final class ByteReader
{
    /**
     * The reader tracks position and remaining separately, and position + remaining must stay
     * within data.length. Nothing here checks the constructor arguments.
     */
    private byte[] data = new byte[0];
    private int position;
    private int remaining;
	private QosCapability.QosType qosType;

	public ByteReader()
	{
	}

	/**
	 * The copy shares the same array, so the two readers move independently over the same bytes.
	 * qosType is not copied.
	 */
	public ByteReader(ByteReader from)
	{
        data = from.data;
        position = from.position;
        remaining = from.remaining;
	}

	public ByteReader(byte[] data)
    {
        this.data = data;
        position = 0;
        remaining = data.length;
    }

	public ByteReader(byte[] data, int position, int remaining)
    {
        this.data = data;
        this.position = position;
        this.remaining = remaining;
    }

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getRemaining()
	{
		return remaining;
	}

	public void setRemaining(int remaining)
	{
		this.remaining = remaining;
	}

	/**
	 * Reads a 1- or 2-byte length. If the high bit of the first byte is set, its low 7 bits are
	 * combined with the next byte shifted by 7. For example, 0x85 0x02 gives 5 | (2 << 7) = 261.
	 */
	public final int readCompactLength()
    {
        if (remaining <1) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        // The byte is sign-extended here. Masking with 0x7f in the two-byte case removes those
        // high bits, and a single byte is always below 0x80.
        int val = data[position++];

        remaining--;
        if ((val & 0x80) == 0x80)
        {
            if (remaining < 1) {
                throw new IllegalStateException("Insufficient data in buffer");
            }
            val = (val & 0x7f) | ((data[position++] & 0xFF) << 7);
            remaining--;
        }

        return val;
    }
    /**
     *  Read a specified number of bytes
     */
    public final byte[] readBytes(int length)
    {
        if (remaining < length) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        byte[] result = new byte[length];
        System.arraycopy(data, position, result, 0, length);

        position += length;
        remaining -= length;

        return result;
    }

    /**
     *  Read a length-encoded number of bytes
     */
    public final byte[] readCompactBytes()
    {
        int length = readCompactLength();
        return readBytes(length);
    }


    /**
     * Read the specified number of bytes from the buffer
     * into the specified byte array.
     *
     */
    public final void readInto(byte[] result, int offset, int length)
    {
        if (remaining < length) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        System.arraycopy(data, position, result, offset, length);

        position += length;
        remaining -= length;
    }

    /**
     * Read a string of the specified number of characters
     */
    public final String readString(int length)
    {
        // Each byte maps directly to one char (Latin-1 style). No charset decoding is applied.
        if (remaining < length) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        char[] result = new char[length];
        // remaining is never decremented here, so after this call getRemaining() overstates what
        // is left.
        for (int index = 0; index < length; index++) {
            result[index] = (char) (data[position++] & 0xFF);
        }

        return new String(result);
    }

    /**
      * Read a byte
      */
    public final int readUInt8()
    {
        if (remaining < 1) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        remaining--;
        return data[position++] & 0xFF;
    }

    /**
     * Read an unsigned 16 bit value
     */
    public final int readUInt16() {
        // Multi-byte values are little-endian: the low byte comes first.
        if (remaining < 2) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        remaining -= 2;
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8);
    }

    /**
      * Read a 32 bit value
      */
    public final int readInt32()
    {
        if (remaining < 4) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        remaining -= 4;

        // Bit 31 comes from the last byte, so values of 0x80000000 and above come back negative.
        return (data[position++] & 0xFF) |
                ((data[position++] & 0xFF) << 8) |
                ((data[position++] & 0xFF) << 16) |
                ((data[position++] & 0xFF) << 24);
    }

    /**
     * Read a 8 bit  value and verifies it's zero
     */
    public final void checkReservedByte() throws ProtocolException
    {
        if (readUInt8() != 0) {
            throw new ProtocolException("Non-zero reserved byte");
        }
    }

    /**
     * Create a slice of the current buffer. This does not
     * create a new array and the two buffers share the same data.
     *
     * This implies that changes to the underlying data will be
     * visible in both buffers.
     */
    public final ByteReader slice(int length)
    {
        // The slice consumes length bytes from this reader and shares its array, so writes made to
        // the array are visible through both readers.
        if (length > remaining) {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        ByteReader r = new ByteReader(data, position, length);
        position += length;
        remaining -= length;
        return r;
    }

    public final byte[] readRemaining()
    {
        return readBytes(remaining);
    }

    /**
     *  Attempts to jump forward offset bytes in the buffer.
     *  This changes the value of position.
     */
    public final void skip(int offset)
    {
        if (offset > remaining) {
            throw new IllegalStateException("Insufficient data in buffer");
        }

        position += offset;
        remaining -= offset;
    }

	/**
	 * Copies bytes like readInto and then returns whatever was last passed to setQosType. The
	 * bytes read do not determine the result.
	 */
	public QosCapability.QosType readQosType(byte[] result, int offset, int length) {
		readInto(result, offset, length);
		return qosType;
	}

	public void setQosType(QosCapability.QosType qosType) {
		this.qosType = qosType;
	}
}
