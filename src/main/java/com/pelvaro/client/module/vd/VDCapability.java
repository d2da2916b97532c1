/*
 * Holds one virtual driver capability: an id plus ordered, fixed-width little-endian byte fields,
 * each tagged with a Type that decides how the field is set and negotiated. Constructors size the
 * fields with setupFieldSizes and then fill them through setField and parseValue; readCapability
 * overwrites them from a stream. negotiate merges this capability with a peer's into a new object.
 * getCapabilityBytes and writeCapability emit it after a four-byte head laid out by
 * VDCapabilityList.Format. Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.io.IOException;

/**
 * This class represents a virtual driver capability.
 */
public final class VDCapability implements Cloneable {
    /**
     * The head counted in every written length: either two 16-bit values, or a 16-bit id plus a
     * length byte and a pad byte.
     */
    private static final byte CAP_HEAD_LENGTH = 4;

    private static final int FALSE = 0;
    private static final int TRUE = 1;
    private int count;
    private byte[][] fields;
    private int size;
    private int id = -1;
    private Type[] types;

    private VDCapability(int id, int[] fieldSizes, Type[] types) {
        setupFieldSizes(fieldSizes);
        this.id = id;
        this.types = types.clone();
    }

    public VDCapability(int id, int fieldSize, Type type) {
        this(id, new int[] { fieldSize }, new Type[] { type });
    }

    public VDCapability(int id, int fieldSize, Type type, boolean value) {
        this(id, fieldSize, type);
        setField(0, value);
    }

    public VDCapability(int id, int fieldSize, Type type, int value) {
        this(id, fieldSize, type);
        setField(0, value);
    }

    public VDCapability(int id, int fieldSize, Type type, Object value) {
        this(id, fieldSize, type);
        setField(0, value);
    }

    public VDCapability(int id, int[] fieldSizes, Type[] types, boolean value) {
        this(id, fieldSizes, types);
        setField(0, value);
    }

    public VDCapability(int id, int[] fieldSizes, Type[] types, int value) {
        this(id, fieldSizes, types);
        setField(0, value);
    }

    /**
     * An array value fills one entry per field, so it needs at least as many elements as there are
     * fields. A primitive array other than boolean or int leaves every field zero.
     */
    public VDCapability(int id, int[] fieldSizes, Type[] types, Object value) {
        this(id, fieldSizes, types);

        Class cls = value.getClass();
        if (!cls.isArray()) {
            setField(0, value);
            return;
        }

        Class cmp = cls.getComponentType();
        if (!cmp.isPrimitive()) {
            parseArray((Object[]) value);
            return;
        }

        if (cmp == java.lang.Boolean.TYPE) {
            parseArray((boolean[]) value);
            return;
        }

        if (cmp == java.lang.Integer.TYPE) {
            parseArray((int[]) value);
            return;
        }
    }

    private VDCapability(int id) {
        this.id = id;
    }

    /**
     * The wire length includes the four-byte head, which the caller has already read, so only the
     * rest is skipped; for example, a length of 12 skips 8 bytes.
     */
    static void skipCapabilityData(ReadStream vStream, int capabilityBodyLength) {
        try {
            vStream.skipBytes(capabilityBodyLength - CAP_HEAD_LENGTH);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void parseArray(boolean[] values) {
        for (int i = 0; i < count; i++)
            setField(i, values[i]);
    }

    private void parseArray(int[] values) {
        for (int i = 0; i < count; i++)
            setField(i, values[i]);
    }

    private void parseArray(Object[] values) {
        for (int i = 0; i < count; i++)
            setField(i, values[i]);
    }

    /**
     * Stores the low bytes of value, least significant first, truncated to the field width: a
     * two-byte field given 0x12345 holds 0x45, 0x23.
     */
    private void parseValue(int numField, int value) {
        byte[] field = fields[numField];
        int len = field.length;

        if (len == 0)
            throw new IllegalStateException("length of a field cannot be 0!");

        for (int i = 0; i < len; i++)
            field[i] = (byte) ((value >>> (i * 8)) & 0xFF);
    }

    /**
     * A boolean is stored as 1 or 0 in BOOLEAN and VALUE fields; for MASK or NONE fields the call
     * changes nothing.
     */
    private void setField(int numField, boolean value) {
        Type type = types[numField];

        if (type == Type.BOOLEAN || type == Type.VALUE)
            parseValue(numField, value ? TRUE : FALSE);
    }

    /**
     * Any nonzero int becomes 1 in a BOOLEAN field; MASK and VALUE fields take the int as is; NONE
     * fields stay unchanged.
     */
    private void setField(int numField, int value) {
        Type type = types[numField];

        if (type == Type.BOOLEAN)
            parseValue(numField, value != 0 ? TRUE : FALSE);
        else if (type == Type.MASK || type == Type.VALUE)
            parseValue(numField, value);
    }

    /**
     * Boxed form of the setters above: a BOOLEAN field needs a Boolean and a MASK or VALUE field
     * needs an Integer, or the cast throws ClassCastException.
     */
    private void setField(int numField, Object value) {
        Type type = types[numField];

        if (type == Type.BOOLEAN)
            parseValue(numField, ((Boolean) value).booleanValue() ? 1 : 0);
        else if (type == Type.MASK || type == Type.VALUE)
            parseValue(numField, ((Integer) value).intValue());
    }

    /**
     * size counts only the body, not the head: field sizes 2 and 4 give count 2, size 6 and
     * zero-filled arrays.
     */
    private void setupFieldSizes(int[] fieldSizes) {
        count = fieldSizes.length;
        size = 0;

        fields = new byte[count][];

        for (int i = 0; i < count; i++) {
            int fieldSize = fieldSizes[i];
            fields[i] = new byte[fieldSize];
            size += fieldSize;
        }
    }

    /**
     * Deep copy: each field array is cloned, so changing bytes in the copy leaves this capability
     * unchanged.
     */
    @Override
    public Object clone() {
        VDCapability clone = new VDCapability(id);
        clone.count = count;
        clone.size = size;
        clone.id = id;
        clone.types = types.clone();

        int length = fields.length;
        clone.fields = new byte[length][];
        for (int i = 0; i < length; i++)
            clone.fields[i] = fields[i].clone();

        return clone;
    }

    /**
     * Example with id 5 and one 2-byte field holding 0x0102: SIZE_FIRST gives 06 00 05 00 02 01,
     * and SIZE_SECOND gives 05 00 06 00 02 01. With any other format, the head bytes stay zero.
     */
    public byte[] getCapabilityBytes(VDCapabilityList.Format format) {
        byte[] b = new byte[size + CAP_HEAD_LENGTH];

        int start = 0;
        if (format == VDCapabilityList.Format.SIZE_FIRST) {
            LittleEndianUtils.writeInt16At(b, start, size + CAP_HEAD_LENGTH);
            start += 2;
            LittleEndianUtils.writeInt16At(b, start, id);
            start += 2;
        } else if (format == VDCapabilityList.Format.SIZE_SECOND) {
            LittleEndianUtils.writeInt16At(b, start, id);
            start += 2;
            // Only the low byte of the total length fits here, so a body of 252 bytes or more
            // wraps.
            b[start++] = (byte) (size + CAP_HEAD_LENGTH);
            // padding byte after the one-byte length
            start++;
        }

        for (int fieldIdx = 0; fieldIdx < count; fieldIdx++)
            for (byte field : fields[fieldIdx])
                b[start++] = field;

        return b;
    }

    /**
     * Rebuilds the int from the field bytes, least significant first; this is the inverse of
     * parseValue for fields up to four bytes wide.
     */
    public int getField(int nField) {
        int value = 0;
        byte[] field = fields[nField];
        int len = field.length;
        for (int i = 0; i < len; i++) {
            int singleField = field[i] & 0xff;
            value = value | (singleField << (i * 8));
        }
        return value;
    }

    public int getId() {
        return id;
    }

    /**
     * Builds a capability with the same id, field widths and types, then merges each field: VALUE
     * takes the smaller value, MASK the bitwise AND, BOOLEAN 1 only when both are nonzero, and
     * NONE 0. For example, VALUE 8 against 4 gives 4, and MASK 0x0F against 0x3C gives 0x0C. The
     * peer needs at least as many fields as this capability.
     */
    public VDCapability negotiate(VDCapability peerCap) {
        int[] vdFields = new int[count];

        for (int i = 0; i < count; i++)
            vdFields[i] = fields[i].length;

        VDCapability negotiated = new VDCapability(id, vdFields, types);

        for (int fieldId = 0; fieldId < count; fieldId++) {
            int vdField = getField(fieldId);
            int peerField = peerCap.getField(fieldId);
            Type fieldType = types[fieldId];

            int value;
            if (fieldType == Type.VALUE)
                value = vdField < peerField ? vdField : peerField;
            else if (fieldType == Type.MASK)
                value = vdField & peerField;
            else if (fieldType == Type.BOOLEAN)
                value = vdField != 0 && peerField != 0 ? TRUE : FALSE;
            else
                // don't care
                value = 0;

            negotiated.parseValue(fieldId, value);
        }

        return negotiated;
    }

    /**
     * Streams the same head and body layout as getCapabilityBytes, with field bytes in index
     * order.
     */
    public void writeCapability(PatchableOutputStream out, VDCapabilityList.Format format) {
        try {
            if (format == VDCapabilityList.Format.SIZE_FIRST) {
                LittleEndianUtils.writeInt16(out, size + CAP_HEAD_LENGTH);
                LittleEndianUtils.writeInt16(out, id);
            } else if (format == VDCapabilityList.Format.SIZE_SECOND) {
                LittleEndianUtils.writeInt16(out, id);
                out.write(size + CAP_HEAD_LENGTH);
                out.write(0);
            }

            for (int i = 0; i < count; i++) {
                byte[] field = fields[i];

                out.write(field, 0, field.length);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Types are compared by identity; the private constructor limits them to these four instances.
     */
    public static final class Type {
        public static final Type MASK = new Type();
        public static final Type VALUE = new Type();
        static final Type BOOLEAN = new Type();
        public static final Type NONE = new Type();

        private Type() {

        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping; the RuntimeException return
     * type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Reads an unsigned 16-bit id and then the field bytes; no length is read here.
     */
    public void readCapability(ReadStream vStream) throws IOException {
        int capabilityId = vStream.readUInt2();
        readCapability(capabilityId, vStream, size);
    }

    /**
     * Adopts capabilityId as the id and fills each field in order, so exactly the sum of the field
     * widths is read, whatever the size argument says.
     */
    public void readCapability(int capabilityId, ReadStream vStream, int size) throws IOException {
        id = capabilityId;
        for (byte[] field : fields)
            vStream.readBytes(field, 0, field.length);
    }

}
