// Stand-in for the JSAFE toolkit's JA_AlgID (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// DER AlgorithmIdentifiers, SEQUENCE { OID, parameters or NULL }, for the digests whose OIDs the first commit's
// JA_MD5 and JA_SHA1 hold in their DigestInfo prefixes. The two table bounds the callers pass pick a part of the
// toolkit's OID table; this table is looked up by name alone.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;

final class JA_AlgID {
    private static final String[] NAMES = {"MD5", "SHA1"};
    private static final byte[][] OIDS = {
            {6, 8, 42, -122, 72, -122, -9, 13, 2, 5},
            {6, 5, 43, 14, 3, 2, 26},
    };

    private JA_AlgID() {
    }

    static byte[] derEncodeAlgID(String name, int tableStart, int tableEnd, byte[] params, int offset, int length)
            throws JSAFE_Exception {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(OIDS[i], 0, OIDS[i].length);
                if (params == null || length == 0) {
                    body.write(5);
                    body.write(0);
                } else {
                    body.write(params, offset, length);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x30);
                int size = body.size();
                if (size > 127) {
                    out.write(size > 255 ? 0x82 : 0x81);
                    if (size > 255) {
                        out.write(size >>> 8);
                    }
                }
                out.write(size & 0xff);
                out.write(body.toByteArray(), 0, size);
                return out.toByteArray();
            }
        }
        throw new JSAFE_UnimplementedException("no algorithm identifier for " + name);
    }
}
