// Stand-in for the soft-token library's TokenMetadata (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// a token's public record. serialize() gives the stable bytes that TokenMapper's keyed hash covers.
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenMetadata {
    private String nickname;
    private final String serialNumber;
    private final long expirationDate;
    private final int length;
    private final int interval;
    private final int mode;
    private final int type;
    private final String deviceBindingData;

    TokenMetadata(String nickname, String serialNumber, long expirationDate, int length, int interval, int mode,
            int type, String deviceBindingData) {
        this.nickname = nickname;
        this.serialNumber = serialNumber;
        this.expirationDate = expirationDate;
        this.length = length;
        this.interval = interval;
        this.mode = mode;
        this.type = type;
        this.deviceBindingData = deviceBindingData;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** Milliseconds since the epoch; 0 means none was given. */
    public long getExpirationDate() {
        return expirationDate;
    }

    /** Number of digits in a code. */
    public int getLength() {
        return length;
    }

    /** Seconds a code stays valid. */
    public int getInterval() {
        return interval;
    }

    public int getMode() {
        return mode;
    }

    /** PIN type: 33 digits merged into the code, 31 PIN put before the code. */
    public int getType() {
        return type;
    }

    public String getDeviceBindingData() {
        return deviceBindingData;
    }

    /** A token with an expiration date is expired from that moment on. */
    public boolean isTokenExpired(long now) {
        return expirationDate != 0 && now >= expirationDate;
    }

    public byte[] serialize() throws SerializationException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, serialNumber);
            writeString(out, nickname);
            out.writeLong(expirationDate);
            out.writeInt(length);
            out.writeInt(interval);
            out.writeInt(mode);
            out.writeInt(type);
            writeString(out, deviceBindingData);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new SerializationException();
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }
}
