// Stand-in for the soft-token library's CtkipPrf (com.rsa soft-token library, not on Maven Central; the first commit
// holds only part of it): the CT-KIP key and MAC derivations of RFC 4758, on its CT-KIP-PRF-AES (block i of the output
// is AES-CMAC(key, INT(i) || s), Bouncy Castle's CMac). CtkipClient asks for the ServerHello MAC only when macRequired,
// which its ClientHello always clears.
package com.rsa.ctkip.client;

import com.rsa.securidlib.exceptions.InvalidParameterException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

class CtkipPrf {
    static byte[] deriveSessionKey(byte[] clientNonce, byte[] serverNonce, byte[] serverKey, int length, String prfUri)
            throws InvalidParameterException {
        return prf(clientNonce, concat("Key generation", serverKey, serverNonce), length, prfUri);
    }

    static byte[] deriveServerMac(byte[] clientNonce, byte[] sessionKey, int length, String prfUri)
            throws InvalidParameterException {
        return prf(sessionKey, concat("MAC 1 computation", clientNonce), length, prfUri);
    }

    static byte[] deriveMac(byte[] clientNonce, byte[] serverNonce, byte[] sessionKey, int length, String prfUri)
            throws InvalidParameterException {
        return prf(sessionKey, concat("MAC 2 computation", clientNonce, serverNonce), length, prfUri);
    }

    private static byte[] concat(String label, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] prf(byte[] key, byte[] s, int length, String prfUri) throws InvalidParameterException {
        if (key == null || prfUri == null || !prfUri.endsWith("#ct-kip-prf-aes")) {
            throw new InvalidParameterException();
        }
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        byte[] out = new byte[length];
        byte[] block = new byte[cmac.getMacSize()];
        for (int i = 1, done = 0; done < length; i++, done += block.length) {
            cmac.update(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i}, 0, 4);
            cmac.update(s, 0, s.length);
            cmac.doFinal(block, 0);
            System.arraycopy(block, 0, out, done, Math.min(block.length, length - done));
        }
        return out;
    }
}
