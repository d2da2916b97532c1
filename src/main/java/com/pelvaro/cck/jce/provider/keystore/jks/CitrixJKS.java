/*
 * Reads and writes a password-protected keystore in the JKS layout, holding private-key entries
 * with their certificate chains and trusted-certificate entries in an in-memory table keyed by
 * alias. The setters and getters work on that table and lowercase the alias they are given.
 * engineLoad and engineStore move the table to and from a binary stream of magic number, version,
 * entry count, each entry, and a trailing SHA-256 digest seeded with the store password. Private
 * keys are wrapped by the nested key protector, which XORs the PKCS#8 encoding with a salted
 * SHA-256 key stream derived from the key password, appends a check digest, and packages the
 * result as an encrypted PKCS#8 structure. Each entry type serialises itself, and writes to the
 * table take a lock on it.
 */
package com.pelvaro.cck.jce.provider.keystore.jks;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import com.pelvaro.cck.jce.CitrixProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Keystore implementation of the "JKS" format. Private keys are protected with
 * a SHA-256 based key stream, and the whole keystore is guarded by a SHA-256
 * digest keyed with the store password.
 * <p>
 * Limitations of this keystore:
 * <ul>
 * <li> It can't store symmetric keys
 * <li> It can't store passwords
 * </ul>
 */
public class CitrixJKS extends KeyStoreSpi {

    /**
     * Magic number that must open every stream engineLoad accepts; engineStore writes it first.
     */
    private static final int JKS_MAGIC = 0xFEEDFEED;
    /**
     * File format versions accepted on load: version 2 streams carry a certificate type string
     * before each certificate, version 1 streams imply X.509, and engineStore always writes
     * version 2.
     */
    private static final int JKS_VERSION1 = 1;
    private static final int JKS_VERSION2 = 2;

    /**
     * Tags written before each entry's alias so engineLoad knows which Entry class to build.
     */
    private static final int JKS_KEY = 1;
    private static final int JKS_TRUSTED_CERT = 2;

    /** String appended to the password when computing the keystore integrity digest. */
    private static final String JKS_PREHASH = "Mighty Aphrodite";

    /** Every keystore entry is identified by an alias string */
    private final Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
    /** Certificate factories cached by certificate type */
    private final Hashtable<String, CertificateFactory> cfcache = new Hashtable<String, CertificateFactory>();

    /**
     * Package-private, so only code in this package can construct the base class directly.
     */
    CitrixJKS() {
        super();
    }
    /**
     * Assigns the given private key to the given alias, protecting it with the
     * given password. The given certificate chain must contain at least one
     * certificate, which must correspond to the public key used in the key
     * object to assign.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Only private keys can be held. The key is encrypted with the given password at once, so
        // the entry holds only the protected form. A missing or empty chain is kept as null, which
        // the getters treat as having no certificate.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("JKS: cannot store anything other than private keys");
        }

        try {
            synchronized (entries) {
                KeyEntry entry = new KeyEntry();
                entry.creationDate = new Date();
                // A new protector is needed per call because each instance clears its password
                // after one protect or recover; a null password raises IllegalArgumentException
                // from the protector.
                entry.encryptedKey = new MyKeyProtector(password).protect(key);
                entry.certificateChain = (chain != null && chain.length != 0) ? (Certificate[]) chain.clone() : null;

                // Aliases are stored lowercased with the English locale, so lookups are
                // case-insensitive and independent of the default locale; any existing entry under
                // the alias is replaced.
                entries.put(alias.toLowerCase(Locale.ENGLISH), entry);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new KeyStoreException("JKS: key protection algorithm not found");
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        synchronized (entries) {
            try {
                // Parses the bytes only to check that they form an encrypted PKCS#8 structure. The
                // parsed object is discarded and the bytes are stored as given, so engineGetKey
                // later decrypts them with whatever password it receives.
                new PKCS8EncryptedPrivateKeyInfo(key);
            } catch (IOException ioe) {
                throw new KeyStoreException("JKS: key is not encoded as an " + "PKCS#8 encrypted private key");
            }

            KeyEntry entry = new KeyEntry();
            entry.creationDate = new Date();
            // Cloned so later changes to the caller's array do not alter the stored entry.
            entry.encryptedKey = (byte[]) key.clone();
            entry.certificateChain = (chain != null && chain.length != 0) ? (Certificate[]) chain.clone() : null;

            entries.put(alias.toLowerCase(Locale.ENGLISH), entry);
        }
    }

    /**
     * Splits each char into its high byte and then its low byte, two bytes per char; for example
     * 'A' (0x0041) becomes 0x00, 0x41. An empty password yields an empty array.
     */
    private static byte[] convertToBytes(char[] password) {
        int i;
        byte[] passwdBytes = null;
        int j;

        passwdBytes = new byte[password.length * 2];

        for (j = 0, i = 0; i < password.length; ++i) {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }

        return (passwdBytes);
    }

    /**
     * Returns a SHA-256 digest already fed with the password bytes and then the fixed prehash
     * string, so the digest over the stream that follows depends on the password. engineLoad and
     * engineStore both depend on this exact order. The temporary byte copy of the password is
     * zeroed once it has been hashed.
     */
    private MessageDigest createPreKeyedDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md;
        byte[] pwdBytes = null;

        md = MessageDigest.getInstance("SHA-256");

        pwdBytes = convertToBytes(password);

        md.update(pwdBytes);
        Arrays.fill(pwdBytes, (byte) 0x00);
        md.update(JKS_PREHASH.getBytes(StandardCharsets.UTF_8));
        return md;
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Returns the keys as held in the table: lowercased for entries added through the setters,
        // and as read from the stream for loaded entries.
        return entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        // Lowercases the alias to match how the setters store it.
        return entries.containsKey(alias.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            // Removing an alias that is not present does nothing.
            entries.remove(alias.toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // A trusted-certificate entry yields its certificate, and a key entry yields the first
        // certificate of its chain, or null when it has no chain. An unknown alias gives null.
        Object entry = entries.get(alias.toLowerCase(Locale.ENGLISH));
        Certificate cert = null;

        if (entry != null) {
            if (entry instanceof TrustedCertEntry) {
                cert = ((TrustedCertEntry) entry).certificate;
            } else {
                Certificate[] chain = ((KeyEntry) entry).certificateChain;

                if (chain != null) {
                    cert = chain[0];
                }
            }
        }

        return (cert);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Scans the entries in table order and returns the first alias whose trusted certificate,
        // or first chain certificate, equals the given one. Key entries without a chain are
        // skipped, and null is returned when nothing matches.
        Enumeration<String> e = entries.keys();
        String alias = null;

        while (e.hasMoreElements()) {
            alias = e.nextElement();

            Object entry = entries.get(alias);
            Certificate candidate;

            if (entry instanceof TrustedCertEntry) {
                candidate = ((TrustedCertEntry) entry).certificate;
                if (candidate.equals(cert)) {
                    return (alias);
                }
            } else {
                Certificate[] chain = ((KeyEntry) entry).certificateChain;
                if (chain == null) {
                    continue;
                }
                candidate = chain[0];
                if (candidate.equals(cert)) {
                    return (alias);
                }
            }
        }

        return (null);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;
        Entry entry = (Entry) entries.get(alias.toLowerCase(Locale.ENGLISH));

        // Only key entries have chains, so a trusted-certificate entry or an unknown alias returns
        // null. The array is cloned so callers cannot replace the stored certificates.
        if ((entry instanceof KeyEntry) && (((KeyEntry) entry).certificateChain != null)) {
            chain = (Certificate[]) ((KeyEntry) entry).certificateChain.clone();
        }

        return (chain);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Object entry = entries.get(alias.toLowerCase(Locale.ENGLISH));
        Date x = null;

        if (entry != null) {
            if (entry instanceof TrustedCertEntry) {
                // Returns a new Date copy so callers cannot change the stored creation time.
                x = new Date(((TrustedCertEntry) entry).creationDate.getTime());
            } else {
                x = new Date(((KeyEntry) entry).creationDate.getTime());
            }
        }

        return (x);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        MyKeyProtector protector;
        Entry entry;
        Key key = null;

        entry = (Entry) entries.get(alias.toLowerCase(Locale.ENGLISH));
        // Trusted-certificate entries and unknown aliases return null rather than throwing. The
        // null-password check comes after this, so it applies only to key entries.
        if (!(entry instanceof KeyEntry)) {
            return null;
        }

        if (password == null) {
            throw new UnrecoverableKeyException("JKS: Password can't be " + "null");
        }

        protector = new MyKeyProtector(password);

        byte[] passwordProtectedPrivateKey = ((KeyEntry) entry).encryptedKey;
        try {
            // The stored bytes are parsed again on every call and decrypted by a fresh protector.
            // A wrong password shows up as an UnrecoverableKeyException from the digest check
            // inside recover.
            key = protector.recover(new PKCS8EncryptedPrivateKeyInfo(passwordProtectedPrivateKey));
        } catch (IOException ioe) {
            throw new UnrecoverableKeyException("JKS: Private key not a PKCS#8 encrypted private key");
        }
        return (key);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // An unknown alias gives false, as does a key entry.
        return (entries.get(alias.toLowerCase(Locale.ENGLISH)) instanceof TrustedCertEntry);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return (entries.get(alias.toLowerCase(Locale.ENGLISH)) instanceof KeyEntry);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        DataInputStream dis;
        MessageDigest md = null;

        // A null stream leaves the current entries untouched, which is how an empty keystore is
        // initialised.
        if (stream == null) {
            return;
        }

        synchronized (entries) {
            // With a password, every byte read from here on also feeds the pre-keyed digest, so
            // the trailing stored digest can be checked. With no password, entries are loaded
            // without any integrity check.
            if (password != null) {
                md = createPreKeyedDigest(password);
                dis = new DataInputStream(new DigestInputStream(stream, md));
            } else {
                dis = new DataInputStream(stream);
            }

            int xMagic = dis.readInt();
            int xVersion = dis.readInt();

            if ((xMagic != JKS_MAGIC) || // "Magic" number...
                    // Must have a recognized file format version number
                    (xVersion != JKS_VERSION1 && xVersion != JKS_VERSION2)) {
                throw new IOException("JKS: invalid keystore format");
            }

            // Load the keystore entries ...
            // ... order matters for hash algorithm!
            int numEntries = dis.readInt();
            // Existing entries are dropped only after the header is accepted, so a bad magic
            // number or version leaves the table as it was; a failure while reading entries leaves
            // it partly filled.
            entries.clear();

            for (int i = 0; i < numEntries; i++) {
                int tag;
                Entry entry;
                String alias;

                tag = dis.readInt();
                // The alias is put into the table exactly as read, with no lowercasing.
                alias = dis.readUTF();

                if (tag == JKS_KEY) {
                    entry = new KeyEntry();
                    // The entry reads its own fields, and the version decides whether certificate
                    // type strings are present.
                    entry.load(xVersion, dis);
                    entries.put(alias, entry);
                } else if (tag == JKS_TRUSTED_CERT) {
                    entry = new TrustedCertEntry();
                    entry.load(xVersion, dis);
                    entries.put(alias, entry);
                } else {
                    throw new IOException("JKS: invalid entry");
                }
            }

            if (password != null) {
                // The digest is taken before the stored value is read, so it covers exactly the
                // header and the entries. The stored value must arrive in a single read of the
                // full digest length, otherwise loading fails with an end-of-file error.
                byte[] computed = md.digest();
                byte[] actual = new byte[computed.length];
                if (computed.length != dis.read(actual)) {
                    throw new IOException("JKS: end of file detected.");
                }
                // A mismatch means either a wrong password or altered data; the thrown IOException
                // carries an UnrecoverableKeyException as its cause.
                if (!MessageDigest.isEqual(computed, actual)) {
                    Throwable t = new UnrecoverableKeyException("Password verification failed");
                    throw new IOException("JKS: keystore was tampered with, or " + "password was incorrect", t);
                }
            }
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        synchronized (entries) {

            // A key entry can't be replaced by a trusted certificate entry
            Object entry = entries.get(alias.toLowerCase(Locale.ENGLISH));
            // An alias that already holds a key entry is refused, while an existing
            // trusted-certificate entry under the alias is replaced.
            if (entry instanceof KeyEntry) {
                throw new KeyStoreException("JKS: cannot overwrite a CA");
            }

            TrustedCertEntry trustedCertEntry = new TrustedCertEntry();
            trustedCertEntry.certificate = cert;
            trustedCertEntry.creationDate = new Date();

            entries.put(alias.toLowerCase(Locale.ENGLISH), trustedCertEntry);
        }
    }

    @Override
    public int engineSize() {
        return (entries.size());
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // Unlike engineLoad, storing requires a password, because the trailing digest is
            // always written.
            if (password == null) {
                throw new IllegalArgumentException("JKS: password can't be null");
            }

            MessageDigest md = createPreKeyedDigest(password);

            DataOutputStream dos;

            // Wrapping the caller's stream in a DigestOutputStream makes every byte written below
            // feed the pre-keyed digest, matching what engineLoad recomputes.
            dos = new DataOutputStream(new DigestOutputStream(stream, md));

            dos.writeInt(JKS_MAGIC);
            // Always writes version 2, so each certificate is preceded by its type string.
            dos.writeInt(JKS_VERSION2);

            int numEntries = entries.size();
            // The count is written before the loop. Holding the lock on the table keeps the
            // setters and engineDeleteEntry, which take the same lock, from changing the entries
            // mid-write.
            dos.writeInt(numEntries);

            Enumeration<String> e = entries.keys();

            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();

                // Each entry writes its own tag, alias and data in table enumeration order, and
                // engineLoad reads them back in that same order.
                Object entry = entries.get(alias);

                ((Entry) entry).store(alias, dos);
            }

            // The digest covers the password, the prehash string and everything written above. The
            // stream is flushed but not closed, so closing is left to the caller.
            dos.write(md.digest());
            dos.flush();
        }
    }

    /**
     * Wraps and unwraps private keys with a password-derived SHA-256 key stream. Each instance
     * holds one password and clears it after a single protect or recover, so a new instance is
     * needed for each operation.
     */
    static final class MyKeyProtector {

        private static final String DIGEST_ALG = "SHA-256";
        private static final int DIGEST_LEN = 32;
        private static final int SALT_LEN = 20;
        /**
         * Algorithm identifier written into the encrypted PKCS#8 structure that protect builds.
         */
        private static final AlgorithmIdentifier PROTECTION_ALGORITHM_ID = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.4.1.42.2.17.1.1"));
        private final MessageDigest md;
        private byte[] password; // Zeroed after protect or recover has used it

        /**
         * Null passwords are rejected before any digest is created, and the password is kept only
         * in its two-bytes-per-char encoding.
         */
        public MyKeyProtector(char[] password) throws NoSuchAlgorithmException {

            if (password == null) {
                throw new IllegalArgumentException("JKS: password can't be null");
            }

            this.md = MessageDigest.getInstance(DIGEST_ALG);

            this.password = convertToBytes(password);
        }

        @Override
        protected void finalize() {
            // Clear encoded byte version of passwd
            if (this.password != null) {
                // Clears the encoded password in case protect or recover was never called.
                java.util.Arrays.fill(password, (byte) 0x0);
                this.password = null;
            }
        }

        /**
         * Encrypts a private key.
         */
        public byte[] protect(Key key) throws KeyStoreException {
            byte[] plainKey;
            byte[] encrKey;
            byte[] digest;

            if (key == null) {
                throw new IllegalArgumentException("JKS: plaintext key can't be null");
            }

            // The key must report the PKCS#8 format and return an encoding; otherwise a
            // KeyStoreException is thrown.
            if (!"PKCS#8".equalsIgnoreCase(key.getFormat())) {
                throw new KeyStoreException("JKS: Cannot get key bytes, not PKCS#8 encoded");
            }

            plainKey = key.getEncoded();
            if (plainKey == null) {
                throw new KeyStoreException("JKS: Cannot get key bytes, encoding not supported");
            }
            encrKey = new byte[plainKey.length];

            // Determine the number of hash chains required
            int n = (plainKey.length / DIGEST_LEN);
            // n is the number of 32-byte digest blocks needed to cover the key, rounded up. For a
            // 70-byte key, 70 / 32 is 2 with remainder 6, so n becomes 3 and xorKey is 96 bytes.
            if ((plainKey.length % DIGEST_LEN) != 0) {
                n++;
            }

            byte[] xorKey = new byte[DIGEST_LEN * n];

            // A fresh random 20-byte salt on each call makes repeated protection of the same key
            // give different output. It is stored in front of the ciphertext so recover can
            // rebuild the same key stream.
            SecureRandom rand = new SecureRandom();
            byte[] salt = new byte[SALT_LEN];
            rand.nextBytes(salt);
            byte[] chainValue = salt;

            // Each block hashes the password with the previous chaining value,
            // starting from the salt
            for (int k = 0; k < n; ++k) {
                // calculate hash into the xorKey
                md.update(this.password);
                // Block k is the SHA-256 of the password followed by the previous block, with the
                // salt standing in for the block before the first. The reset keeps each block
                // independent of earlier digest state.
                md.update(chainValue);
                chainValue = md.digest();
                md.reset();
                if (k < n - 1) {
                    System.arraycopy(chainValue, 0, xorKey, k * DIGEST_LEN, chainValue.length);
                } else {
                    // The last block copies what remains of xorKey, which is always a full 32
                    // bytes here, since xorKey is a whole number of blocks.
                    System.arraycopy(chainValue, 0, xorKey, k * DIGEST_LEN, xorKey.length - (k * DIGEST_LEN));
                }
            }

            // Only the first plainKey.length bytes of the key stream are used; with 70 key bytes,
            // the last 26 bytes of xorKey are ignored.
            for (int k = 0; k < plainKey.length; ++k) {
                encrKey[k] = (byte) (plainKey[k] ^ xorKey[k]);
            }

            // Construct the protected key. The key will be the concatenation of the
            // salt, the xor-ed key and the digest.
            byte[] protectedKey = new byte[salt.length + encrKey.length + DIGEST_LEN];
            // The layout is salt, then ciphertext, then a 32-byte check digest, so a 70-byte key
            // gives 20 + 70 + 32 = 122 bytes.
            System.arraycopy(salt, 0, protectedKey, 0, salt.length);
            System.arraycopy(encrKey, 0, protectedKey, salt.length, encrKey.length);

            // Now construct the digest
            md.update(this.password);
            // Zero passwd, to be safe
            java.util.Arrays.fill(this.password, (byte) 0x00);
            // The password is cleared after its last use, which is what makes the instance
            // single-use.
            this.password = null;
            // now build md(pwd | key)
            md.update(plainKey);
            // The check digest is SHA-256 over the password and the plaintext encoding, which lets
            // recover detect a wrong password.
            digest = md.digest();
            md.reset();

            // ... and concatenate it in the output buffer
            System.arraycopy(digest, 0, protectedKey, salt.length + encrKey.length, digest.length);

            try {
                // The salted blob is wrapped with the protection algorithm identifier and returned
                // as the DER encoding of an encrypted PKCS#8 structure, which KeyEntry stores as
                // is.
                return new PKCS8EncryptedPrivateKeyInfo(new EncryptedPrivateKeyInfo(PROTECTION_ALGORITHM_ID, protectedKey)).getEncoded();
            } catch (IOException eex) {
                throw new KeyStoreException(eex.getMessage());
            }
        }

        /**
         * Recovers a private key.
         */
        public Key recover(PKCS8EncryptedPrivateKeyInfo info) throws UnrecoverableKeyException {
            int numBlocks, seqValueLength;
            byte[] protectedPrivKey, plainPrivKey, encrPrivKey;

            if (info.getEncryptionAlgorithm().getAlgorithm().toString().compareToIgnoreCase(PROTECTION_ALGORITHM_ID.toString()) == 0) {
                throw new UnrecoverableKeyException("Unsupported key protection algorithm");
            }

            protectedPrivKey = info.getEncryptedData();
            // Extract the salt
            byte[] tmpSalt = new byte[SALT_LEN];
            // The first 20 bytes of the encrypted data are the salt written by protect.
            System.arraycopy(protectedPrivKey, 0, tmpSalt, 0, SALT_LEN);

            byte[] chainValue = tmpSalt;
            byte[] salt = tmpSalt;
            byte[] calculatedDigest, storedDigest;
            // The ciphertext is whatever lies between the salt and the trailing digest; 122 bytes
            // of data give 122 - 20 - 32 = 70, which needs 3 blocks.
            seqValueLength = protectedPrivKey.length - salt.length - DIGEST_LEN;
            numBlocks = (seqValueLength / DIGEST_LEN) + (((seqValueLength % DIGEST_LEN) != 0) ? 1 : 0);
            encrPrivKey = new byte[seqValueLength];

            System.arraycopy(protectedPrivKey, SALT_LEN, encrPrivKey, 0, seqValueLength);
            plainPrivKey = new byte[seqValueLength];
            byte[] xorKey = new byte[numBlocks * DIGEST_LEN];

            // Rebuilds the key stream protect used from the same password and salt, with offset
            // kept equal to k * 32.
            for (int k = 0, offset = 0; k < numBlocks;
                    ++k, offset += DIGEST_LEN) {

                // calculate hash into the xorKey
                md.update(this.password);
                md.update(chainValue);
                chainValue = md.digest();
                md.reset();
                if (k < (numBlocks - 1)) {
                    System.arraycopy(chainValue, 0, xorKey, offset, chainValue.length);
                } else {
                    // The last block copies only the bytes still needed; with 70 ciphertext bytes
                    // and offset 64, that is 6 bytes.
                    System.arraycopy(chainValue, 0, xorKey, offset, seqValueLength - offset);
                }
            }

            // Now, decrypt the key.
            for (int k = 0; k < plainPrivKey.length; ++k) {
                plainPrivKey[k] = (byte) (encrPrivKey[k] ^ xorKey[k]);
            }

            // Calculate the digest and compare it with the one stored in the key
            md.update(this.password);
            // Zero out the passwd, to be safe.
            java.util.Arrays.fill(this.password, (byte) 0x00);
            // The password is cleared before the plaintext is hashed, so the instance cannot be
            // used again after this point.
            this.password = null;
            md.update(plainPrivKey);
            calculatedDigest = md.digest();
            md.reset();

            storedDigest = new byte[DIGEST_LEN];
            // The stored check digest is the last 32 bytes of the encrypted data. Any byte
            // mismatch, such as one caused by a wrong password, stops recovery before the
            // plaintext is parsed.
            System.arraycopy(protectedPrivKey, protectedPrivKey.length - storedDigest.length, storedDigest, 0, storedDigest.length);
            for (int k = 0; k < calculatedDigest.length; ++k) {
                if (calculatedDigest[k] != storedDigest[k]) {
                    throw new UnrecoverableKeyException("JKS: Cannot recover key");
                }
            }

            // Report any problems interpreting the restored key as a PKCS#8
            try {
                // The decrypted bytes are parsed as a PKCS#8 PrivateKeyInfo and turned into a key
                // object by the provider; parse errors become an UnrecoverableKeyException.
                PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(plainPrivKey));
                if (pki == null) {
                    throw new UnrecoverableKeyException("JKS: cannot decode key (PKCS#8 format)");
                }
                return CitrixProvider.getPrivateKey(pki);
            } catch (IOException ioex) {
                throw new UnrecoverableKeyException(ioex.getMessage());
            }
        }
    }

    /**
     * load reads an entry's fields after engineLoad has consumed its tag and alias, while store
     * writes the tag and alias itself. The two methods must mirror each other so stored data loads
     * back.
     */
    private interface Entry {

        void load(int version, DataInputStream dis) throws IOException, CertificateException;

        void store(String alias, DataOutputStream dos) throws IOException, CertificateEncodingException;
    }

    /**
     * Non-static inner class, so load can share the keystore's certificate factory cache.
     */
    private class KeyEntry implements Entry {
        /**
         * DER encoding of the encrypted PKCS#8 structure, either from protect or as given to the
         * byte-array setter.
         */
        byte[] encryptedKey;
        Certificate[] certificateChain;
        Date creationDate;

        @Override
        public void load(int version, DataInputStream dis) throws IOException, CertificateException {
            try {
                // The fields are read in the order store writes them: creation time, key length
                // and bytes, certificate count, then each certificate.
                creationDate = new Date(dis.readLong());
                int xLen = dis.readInt();
                encryptedKey = new byte[xLen];
                // The key bytes must arrive in a single read, otherwise a short read is reported
                // as end of file.
                if (xLen != dis.read(encryptedKey)) {
                    throw new IOException("JKS: end of file detected");
                }
                int numCerts = dis.readInt();

                if (numCerts > 0) {
                    // The initial capacity is capped at 10, so a large count read from the stream
                    // does not allocate a large list before any certificate is read.
                    List certs = new ArrayList(Math.min(10, numCerts));
                    CertificateFactory xcf = null;
                    for (int j = 0; j < numCerts; j++) {
                        // Version 2 names each certificate's type and fetches the factory once per
                        // type through the shared cache. Version 1 assumes X.509 and fetches that
                        // factory once for the whole chain.
                        if (version == JKS_VERSION2) {
                            String xType = dis.readUTF();
                            if (cfcache.containsKey(xType)) {
                                xcf = cfcache.get(xType);
                            } else {
                                xcf = CitrixProvider.getCertificateFactory(xType);
                                cfcache.put(xType, xcf);
                            }
                        } else if (xcf == null) {
                            xcf = CitrixProvider.getCertificateFactory("X509");
                        }
                        byte[] encoded = new byte[dis.readInt()];
                        if (encoded.length != dis.read(encoded)) {
                            throw new IOException("JKS: end of file detected");
                        }
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(encoded)) {
                            certs.add(xcf.generateCertificate(bais));
                        }
                    }
                    // A count of zero or less leaves certificateChain null.
                    certificateChain = (Certificate[]) certs.toArray(new Certificate[numCerts]);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Could not load keystore: " + e.getMessage());
            }
        }

        @Override
        public void store(String alias, DataOutputStream dos) throws IOException, CertificateEncodingException {
            // Writes the tag and alias, then the layout load reads. The type string is always
            // written, which matches version 2.
            dos.writeInt(JKS_KEY);
            dos.writeUTF(alias);
            dos.writeLong(creationDate.getTime());
            dos.writeInt(encryptedKey.length);
            dos.write(encryptedKey);

            int numCerts = (certificateChain != null) ? certificateChain.length : 0;
            dos.writeInt(numCerts);
            for (int i = 0; i < numCerts; i++) {
                byte[] encoded = certificateChain[i].getEncoded();
                dos.writeUTF(certificateChain[i].getType());
                dos.writeInt(encoded.length);
                dos.write(encoded);
            }
        }
    }

    /**
     * Holds one certificate; it is also an inner class so it can share the factory cache.
     */
    private class TrustedCertEntry implements Entry {
        Date creationDate;
        Certificate certificate;

        @Override
        public void load(int version, DataInputStream dis) throws IOException, CertificateException {
            CertificateFactory xcf;
            try {
                creationDate = new Date(dis.readLong());
                // Version 2 reads a type string and reuses a cached factory for it, while version
                // 1 always fetches a new X.509 factory.
                if (version == JKS_VERSION2) {
                    String xType = dis.readUTF();
                    if (cfcache.containsKey(xType)) {
                        xcf = cfcache.get(xType);
                    } else {
                        xcf = CitrixProvider.getCertificateFactory(xType);
                        cfcache.put(xType, xcf);
                    }
                } else {
                    xcf = CitrixProvider.getCertificateFactory("X509");
                }
                byte[] encoded = new byte[dis.readInt()];
                // The certificate bytes must be read in one call, otherwise loading fails as end
                // of file.
                if (encoded.length != dis.read(encoded)) {
                    throw new IOException("JKS: end of file detected");
                }
                try (ByteArrayInputStream bais = new ByteArrayInputStream(encoded)) {
                    certificate = xcf.generateCertificate(bais);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Could not load keystore: " + e.getMessage());
            }
        }

        @Override
        public void store(String alias, DataOutputStream dos) throws IOException, CertificateEncodingException {
            // Layout is tag, alias, creation time, certificate type, then encoded length and
            // bytes; everything after the alias is what load reads.
            dos.writeInt(JKS_TRUSTED_CERT);
            dos.writeUTF(alias);

            dos.writeLong(creationDate.getTime());
            byte[] encoded = certificate.getEncoded();
            dos.writeUTF(certificate.getType());
            dos.writeInt(encoded.length);
            dos.write(encoded);
        }
    }

    /**
     * Adds nothing, so it behaves exactly like CitrixJKS. Because it is public and static with an
     * implicit public constructor, it can be instantiated outside the package, where the base
     * constructor is not accessible.
     */
    public static final class Compatible extends CitrixJKS {

    }

}
