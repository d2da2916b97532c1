/*
 * Wraps one client certificate delivered in a gateway Bundle: its id, type, password, private key,
 * X.509 chain and a PKCS#12 export of the key and chain. The constructor reads the common fields,
 * then loads the key and chain either by parsing a PKCS#12 blob from the Bundle or by looking up a
 * KeyChain alias; the KeyChain path also builds the blob. isValid checks the chain's dates,
 * describe builds a log summary, and the flag set by markRevoked changes which id describe shows.
 * Checked exceptions from the security APIs escape unchecked through rethrow, so callers must
 * catch Exception.
 */
package app.cert;

import android.content.Context;
import android.os.Bundle;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class CertEntry {
    private static Logger2 LOG = Logger2.getInstance();
    private String alias;
    private String certId;
    private byte[] blob;
    private X509Certificate[] certificateChain;

    private PrivateKey privateKey;
    /**
     * Kept as chars for the keystore APIs; passwordString is a String copy of it, returned by
     * getPassword.
     */
    private char[] password;
    private boolean revoked;
    private String passwordString;
    private String type;

    /**
     * The type is matched ignoring case. Any type other than Blob or KeyChain leaves key, chain,
     * alias and blob null, and isValid then reports the entry as valid. A missing password leaves
     * passwordString null.
     */
    public CertEntry(Bundle certBundle, Context ctxt) throws Exception {
        this.type = certBundle.getString("CertType");
        this.password = certBundle.getCharArray("CertPassword");
        this.certId = certBundle.getString("CertID");

        if (this.password != null) {
            passwordString = new String(this.password);
        }

        if ("Blob".equalsIgnoreCase(this.type)) {
            this.loadFromBlob(certBundle);
        } else if ("KeyChain".equalsIgnoreCase(this.type)) {
            this.loadFromKeyChain(certBundle, ctxt);
        }

        this.revoked = false;
    }

    /**
     * Copies the aliases in enumeration order; a null keystore gives null rather than an empty
     * list.
     */
    private static ArrayList listAliases(KeyStore keyStore) {
        ArrayList aliasList = null;

        try {
            Enumeration aliases;
            if (keyStore != null) {
                aliases = keyStore.aliases();
                aliasList = new ArrayList();

                while (aliases.hasMoreElements()) {
                    String name = (String) aliases.nextElement();
                    aliasList.add(name);
                }
            }

            return aliasList;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a multi-line summary for logs. It calls isSelfSigned and isValid, so describing an
     * expired entry also logs the expiry error.
     */
    public String describe() {
        StringBuffer description = new StringBuffer();
        String certIdText;
        // only managed certificates show their real id
        if (this.revoked) {
            certIdText = this.certId;
            if (certIdText == null) {
                certIdText = "<NullCert>";
            }
        } else if (this.certId != null) {
            certIdText = "<AppCertID>";
        } else {
            certIdText = "<NullCert>";
        }

        description.append("CertID : ").append(certIdText).append("\n");
        description.append("Alias : ").append(this.alias == null ? " null " : this.alias).append("\n");
        description.append("CertType : ").append(this.type != null ? this.type : " null ").append("\n");
        description.append("isSelfSigned  : ").append(this.isSelfSigned() ? " Yes " : " No ").append("\n");
        description.append("isItValid  : ").append(this.isValid() ? " Yes " : " No ");
        return description.toString();
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Exports and caches the PKCS#12 bytes on first use when no blob was loaded, as with an
     * unrecognised type; export errors surface here as unchecked exceptions.
     */
    public byte[] getBlob() {
        if (this.blob == null) {
            this.blob = this.exportBlob();
        }

        return this.blob;
    }

    public X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    public String getCertId() {
        return this.certId;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public String getPassword() {
        return this.passwordString;
    }

    boolean isRevoked() {
        return this.revoked;
    }

    /**
     * Checks each certificate's dates against the current time; the first expired or not-yet-valid
     * certificate is logged and the method returns false. A null or empty chain counts as valid,
     * so an entry that loaded nothing passes.
     */
    public boolean isValid() {
        if (this.certificateChain != null && this.certificateChain.length > 0) {
            boolean isValid = false;

            try {
                X509Certificate[] chain = this.certificateChain;
                int count = chain.length;

                for (int index = 0; index < count; ++index) {
                    X509Certificate certificate = chain[index];
                    certificate.checkValidity();
                }

                return true;
            } catch (CertificateExpiredException expired) {
                LOG.errorWithThrowable("MVPN-MITM-Certificate", String.format("AG user certificate is expired, cert id %s", this.certId), expired);
                return isValid;
            } catch (CertificateNotYetValidException notYetValid) {
                LOG.error("MVPN-MITM-Certificate", String.format("AG user certificate is not yet valid, cert id %s", this.certId));
                return isValid;
            }
        } else {
            return true;
        }
    }

    /**
     * AppCertManager calls this only for managed certs; once the flag is set, describe prints the
     * real id.
     */
    void markRevoked() {
        this.revoked = true;
    }

    /**
     * Opens the bundled bytes as PKCS#12, using the bundle password and the provider that
     * findPkcs12Provider picks. If no provider exists, or no alias holds a private key entry, it
     * returns quietly with key, chain and alias still null. Parsing errors, including a wrong
     * password, escape unchecked.
     */
    private void loadFromBlob(Bundle certBundle) {
        try {
            this.blob = certBundle.getByteArray("CertBlob");
            Provider providerPreLollipop = findPkcs12Provider();
            if (providerPreLollipop != null) {
                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(this.password);
                KeyStore keyStore = KeyStore.Builder.newInstance("PKCS12", providerPreLollipop, passwordProtection).getKeyStore();
                keyStore.load(new ByteArrayInputStream(this.blob), this.password);
                ArrayList aliases = listAliases(keyStore);
                if (aliases != null) {
                    // the first private key entry wins
                    for (String str : (ArrayList<String>) aliases) {
                        if (keyStore.entryInstanceOf(str, KeyStore.PrivateKeyEntry.class)) {
                            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(str, passwordProtection);
                            this.privateKey = privateKeyEntry.getPrivateKey();
                            this.certificateChain = (X509Certificate[]) privateKeyEntry.getCertificateChain();
                            this.alias = str;
                            return;
                        }
                        LOG.debug("MVPN-MITM-Certificate", "Keystore with non private key entry found: " + str);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses only the first alias in the list; an absent or empty list loads nothing. KeyChain
     * lookups block, so this path must run off the main thread. After loading, it exports the key
     * and chain to a fresh blob under the same password.
     */
    private void loadFromKeyChain(Bundle certBundle, Context ctxt) {
        try {
            ArrayList aliases = certBundle.getStringArrayList("CertAlias");
            if (aliases != null && aliases.size() > 0) {
                this.privateKey = KeyChain.getPrivateKey(ctxt, (String) aliases.get(0));
                this.certificateChain = KeyChain.getCertificateChain(ctxt, (String) aliases.get(0));
                this.alias = (String) aliases.get(0);
                this.blob = this.exportBlob();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds an empty PKCS#12 store from the default provider, writes the key and chain under the
     * alias and serialises the store protected by the entry password; the bytes are cached in blob
     * and also returned.
     */
    private byte[] exportBlob() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            KeyStore pkcs12KeyStore = KeyStore.Builder.newInstance("PKCS12", (Provider) null, new KeyStore.PasswordProtection(this.password)).getKeyStore();

            pkcs12KeyStore.setKeyEntry(this.getAlias(), this.privateKey, this.password, this.certificateChain);
            pkcs12KeyStore.store(baos, this.password);
            this.blob = baos.toByteArray();
            return this.blob;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Prefers the second provider registered for KeyStore.PKCS12, uses the only one when there is
     * just one, and returns null when the array is empty.
     */
    private static Provider findPkcs12Provider() {
        Provider[] providers = Security.getProviders("KeyStore.PKCS12");
        return providers.length >= 2 ? providers[1] : (providers.length == 1 ? providers[0] : null);
    }

    /**
     * Returns true only when the chain is non-empty and every certificate has a key usage
     * extension with that bit set; after the first failure, getKeyUsage is no longer called for
     * the remaining certificates.
     */
    private boolean isSelfSigned() {
        X509Certificate[] certChain = this.certificateChain;
        if (certChain != null && certChain.length > 0) {
            boolean retVal = true;
            X509Certificate[] chain = certChain;
            int count = certChain.length;

            for (int index = 0; index < count; ++index) {
                X509Certificate certificate = chain[index];
                // key usage bit 5 is keyCertSign; null when the extension is absent
                boolean[] keyUsage = retVal ? certificate.getKeyUsage() : null;
                retVal = retVal && keyUsage != null && keyUsage[5];
            }

            return retVal;
        } else {
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type exists only so that callers can write throw rethrow(...).
        throw (T) thrown;
    }
}
