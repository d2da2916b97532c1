/*
 * Enforces public-key pinning for TLS server certificates through a single shared instance.
 * configurePins replaces the pin table, which maps a Base64 encoding of a public key to the
 * hostnames allowed to present that key. validateCertificate encodes the key of the first
 * certificate in the chain, looks it up, and throws CertificateException unless the lowercased
 * hostname matches an exact entry or a wildcard entry. When pinning is disabled, validation
 * returns without checking.
 */
package quavalix;

import android.util.Base64;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import logging.Logger2;

public class QuavaLixManager
{

    private static QuavaLixManager instance = null;
    private static Logger2 logger = Logger2.getInstance();
    private Object lock = new Object();
    private boolean pinningEnabled = true;
    /**
     * Table keys must equal the Base64.DEFAULT output for the encoded key, including the line
     * break that this encoding appends, or lookups miss.
     */
    private HashMap<String, ArrayList<String>> pinnedKeys = null;

    private QuavaLixManager()
    {
        pinnedKeys = new HashMap<String, ArrayList<String>>();
    }

    // hostname needs to be in lowercase
    private String normalizeHostname(String hostname)
    {
        return hostname.toLowerCase();
    }

    private void checkPublicKey(String hostname, byte[] key) throws CertificateException
    {
        String normalizedHostname = normalizeHostname(hostname);
        String keyBase64 = Base64.encodeToString(key, Base64.DEFAULT);
        verifyPinnedKey(keyBase64, normalizedHostname);
    }

    private boolean verifyPinnedKey(String key, String hostname) throws CertificateException
    {
        ArrayList<String> hostnames = pinnedKeys.get(key);
        if (hostnames == null)
        {
            logger.error("MVPN-MITM-QuavaLixMgr", String.format("No pinned certificate found for %s", hostname));
            throw new CertificateException();
        }
        else
        {
            for (String s : hostnames)
            {
                if (s.equals(hostname))
                {
                    logger.info("MVPN-MITM-QuavaLixMgr", "Found the cert matching with hostname : " + hostname);
                    return true;
                }
            }

            // The wildcard pass runs only after the exact pass finds nothing. For example, entry
            // *.example.com yields the domain example.com, so api.example.com and a.b.example.com
            // match while example.com does not.
            for (String s : hostnames)
            {
                if (s.charAt(0) == '*')
                {
                    String domainName = s.substring(s.indexOf('.') + 1);
                    if (hostname.endsWith("." + domainName.toLowerCase()))
                    {
                        // Caches the matched hostname in the same list so that later calls succeed
                        // in the exact pass. Returning right after the add avoids a
                        // ConcurrentModificationException from the enclosing for-each loop.
                        hostnames.add(hostname);
                        pinnedKeys.put(key, hostnames);
                        logger.info("MVPN-MITM-QuavaLixMgr", "Pinned cert found for domain contains CN : " + s + "for hostname :" + hostname);
                        return true;
                    }
                }
            }
        }
        logger.info("MVPN-MITM-QuavaLixMgr", "did not get any pinned cert for : " + hostname);
        throw new CertificateException();
    }

    /**
     * Lazily creates the single instance. The method is synchronized, so concurrent first calls
     * share one object.
     */
    public static synchronized QuavaLixManager getInstance()
    {
        if (instance == null)
        {
            instance = new QuavaLixManager();
        }
        return instance;
    }

    public void clearPins()
    {
        synchronized (lock)
        {
            pinnedKeys.clear();
        }
    }

    public void validateCertificate(String hostname, Certificate[] certificate) throws CertificateException
    {
        if (pinningEnabled)
        {
            // Only the first certificate in the chain is checked, and an empty array throws
            // ArrayIndexOutOfBoundsException.
            PublicKey publicKey = certificate[0].getPublicKey();
            byte[] encoded = publicKey.getEncoded();
            if (encoded == null)
            {
                logger.error("MVPN-MITM-QuavaLixMgr", "Failed to get encoded public key.");
                throw new CertificateException();
            }

            this.checkPublicKey(hostname, encoded);
            logger.info("MVPN-MITM-QuavaLixMgr", "Successfully validated server public key.");
        }
    }

    public void configurePins(HashMap pinnedCerts, boolean pinningEnabled)
    {

        logger.info("MVPN-MITM-QuavaLixMgr","Pinned certificate check " + (pinningEnabled ? "" : "NOT") + " required.");

        this.pinningEnabled = pinningEnabled;

        // Pins are replaced, not merged: each call empties the table before adding the new
        // entries, and a null map leaves the table empty.
        if (pinnedKeys != null)
        {
            this.clearPins();
        }

        if (pinnedCerts != null && pinnedKeys != null)
        {
            logger.info("MVPN-MITM-QuavaLixMgr","Adding pinned public keys.");

            // Log the keys
            for(Object k : pinnedCerts.keySet()) {

                for(String v : (ArrayList<String>)pinnedCerts.get(k))
                {
                    logger.verbose("MVPN-MITM-QuavaLixMgr","Pinned key: " + k + " --> " + v);
                }
            }

            synchronized (lock)
            {
                // putAll stores references to the caller's lists, so hostnames cached by
                // verifyPinnedKey are appended to those same lists.
                pinnedKeys.putAll(pinnedCerts);
            }
        }
    }
}
