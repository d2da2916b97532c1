/*
 * Keeps X.509 CRLs in memory in two sets and reads CRL distribution point URLs out of a
 * certificate's DER encoding. The first set holds base CRLs read from a directory. The second
 * holds cached CRLs read from its cache subdirectory or added later. The constructor loads both
 * sets once, and cacheCRL adds to the cached set and writes the CRL to disk, so a later instance
 * built on the same directory reloads it. getCRLs returns the union of both sets. The static
 * helpers do not touch instance state: getCrlDistributionUrls walks the TBSCertificate with
 * DerReader, and fetchCrl downloads and parses one CRL.
 */
package com.pelvaro.sdk.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

public class CRLCache {
	/**
	 * Subdirectory of the base directory that receives CRLs written by cacheCRL; only files here
	 * are deleted on load once expired.
	 */
	private static final String CACHE_DIR_NAME = "cache";

	/**
	 * A null or absent directory leaves both sets empty and makes cacheCRL keep CRLs in memory
	 * only. Base CRLs load without expiry filtering, cache entries with it.
	 */
	public CRLCache(File directory) throws IOException {
		this.directory = directory;
		if ( (directory != null) && directory.exists() ) {
			loadCrls(directory, baseCrls, false);

			File cacheDir = new File(directory, CACHE_DIR_NAME);
			if (cacheDir.exists())
				loadCrls(cacheDir, cachedCrls, true);
		}
	}

	/**
	 * Builds a file name from the issuer DN. It keeps at most 25 characters and turns every
	 * character outside ASCII letters and digits into '_'. It then appends '_', the current time
	 * in milliseconds modulo 10000 (0 to 9999, unpadded) and '.crl'. Example: "CN=Example CA,
	 * O=Org" gives "CN_Example_CA__O_Org_" followed by, say, "4821.crl". Names that agree after
	 * truncation and replacement, saved when the time suffix matches, map to the same file.
	 */
	private static final String toCacheFileName(String dnName) {
		int MAX_FILENAME_LEN = 25; // the maximum length of the filename
		// Truncate the name if it's too long.
		String truncatedName = dnName;
		if (dnName.length() > MAX_FILENAME_LEN) {
			truncatedName = dnName.substring(0, MAX_FILENAME_LEN);
		}

		// Replace every character that is not a letter or digit
		// with '_' before creating a file.
		char[] nameChars = truncatedName.toCharArray();
		for(int i = 0; i < nameChars.length; i++)
			if ( (nameChars[i] < 'a' || nameChars[i] > 'z') &&
				 (nameChars[i] < 'A' || nameChars[i] > 'Z') &&
				 (nameChars[i] < '0' || nameChars[i] > '9') )
				nameChars[i] = '_';

		// Part of the current time is appended to the file name.
		return new StringBuffer()
		.append(new String(nameChars))
		.append("_")
		.append(System.currentTimeMillis() % 10000)
		.append(".crl").toString();
	}

	/**
	 * Parses each regular file in the directory as one X.509 CRL and adds it to crlSet.
	 * Subdirectories are ignored, and files that cannot be read or parsed are skipped silently.
	 * With removeExpired, a CRL whose next-update time has already passed is deleted from disk
	 * instead of being added.
	 */
	private void loadCrls(File directory, HashSet crlSet, boolean removeExpired) throws IOException {
		File [] files = directory.listFiles();
		for(int i = 0;i<files.length;i++) {
			if (files[i].isFile())
				try {
					InputStream in = new FileInputStream(files[i]);
					X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
					in.close();
					if (removeExpired && crl.getNextUpdate().before(new Date()))
						files[i].delete();
					else
						crlSet.add(crl);
				} catch (IOException e) {
				} catch (CertificateException e) {
				} catch (CRLException e) {
				}
		}
	}

	/**
	 * Returns the URIs from the certificate's CRL distribution points extension in encoding order.
	 * When there is no extensions block or no such extension, the result is an empty array, never
	 * null. The parsing relies on DerReader: skip moves past the current element, getPosition
	 * gives the offset reached, and parseElement decodes the element header at an offset. A
	 * distribution point whose name is relative to the CRL issuer, or is an unknown choice, makes
	 * the whole call throw CertificateEncodingException.
	 */
	protected static String []getCrlDistributionUrls(X509Certificate cert) throws CertificateEncodingException  {
	    byte[] encodedCert = cert.getTBSCertificate();
	    DerReader derIn = new DerReader();
	    derIn.init(encodedCert, encodedCert.length, 0);
	    // The seven skips pass version, serial number, signature algorithm, issuer, validity,
	    // subject and subject public key info, the TBSCertificate fields X.509 places before the
	    // optional unique IDs and extensions.
	    for(int i = 0; i < 7; ++i) {
	        derIn.skip();  // skip to Extensions Block
	    }

	    if (derIn.getCurrent().getTag() == 0xa1) {
	        derIn.skip();  // bypass issuer Unique ID
	    }
	    if (derIn.getCurrent().getTag() == 0xa2) {
	        derIn.skip();  // bypass subject Unique ID
	    }

	    // read contents of extensions block
	    if (derIn.getCurrent().getTag() == 0xa3) {
	        // extBlockStart is the first content byte of the [3] wrapper, and extBlockEnd, read
	        // after the skip, is the offset just past it, so seqIn stays within the extensions.
	        int extBlockStart = derIn.getCurrent().getValueOffset();  // start of extensions block
	        derIn.skip();  // move past the extensions block
	        int extBlockEnd = derIn.getPosition();

	        // read extension sequences
	        DerReader seqIn = new DerReader();
	        seqIn.init(encodedCert, extBlockEnd, extBlockStart);
	        byte[] crlDistributionPointsBytes = null;
	        while (seqIn.getPosition() < extBlockEnd) {
	            // extEntry is the first child of the current extension, its ID; the check below
	            // matches it against CRL_DISTRIBUTION_POINTS_OID first by length, then byte by
	            // byte.
	            DerElement extEntry = DerReader.parseElement(encodedCert, seqIn.getCurrent().getValueOffset());

	            boolean isCRLDistributionPointsOID = CRL_DISTRIBUTION_POINTS_OID.length == extEntry.getLength();

	            for(int i = 0; isCRLDistributionPointsOID && (i < CRL_DISTRIBUTION_POINTS_OID.length); i++) {
	                if (encodedCert[extEntry.getValueOffset() + i]
	                                != CRL_DISTRIBUTION_POINTS_OID[i]) {
	                    isCRLDistributionPointsOID = false;
	                }
	            }

	            if (!isCRLDistributionPointsOID) {
	                seqIn.skip();  // skip this extension
	            } else {
	                // encOffset moves past the ID to the next child, which is either the optional
	                // critical BOOLEAN or the extension value.
	                int encOffset = extEntry.getValueOffset() + extEntry.getLength();
	                DerElement extData = DerReader.parseElement(encodedCert, encOffset);

	                // skip the critical flag if present
	                if (extData.getTag() == 0x01) {
	                    encOffset = extData.getValueOffset() + extData.getLength();
	                    extData = DerReader.parseElement(encodedCert, encOffset);
	                }

	                // The copy runs from encOffset to the end of the value element, so it includes
	                // that element's own tag and length, and the readers below start at offset 0.
	                // Because of the break, only the first matching extension is used.
	                byte [] octets = new byte[(extData.getValueOffset() + extData.getLength())
	                            - encOffset];
	                System.arraycopy(encodedCert, encOffset, octets, 0, octets.length);
	                crlDistributionPointsBytes = octets;
	                break;
	            }
	        }

	        // no cRLDistributionPoints extension
	        if (crlDistributionPointsBytes == null) {
	            return new String[0];
	        } else {

	            // extract all the CRL distribution point URLs
	            Vector uris = new Vector();
	            seqIn = new DerReader();
	            seqIn.init(crlDistributionPointsBytes,
	                        crlDistributionPointsBytes.length, 0);
	            while (seqIn.getPosition() < crlDistributionPointsBytes.length) {
	                DerReader distPointSeqReader = new DerReader();
	                distPointSeqReader.init(crlDistributionPointsBytes,
	                            crlDistributionPointsBytes.length,
	                            seqIn.getPosition());
	                // Runs to the end of the copied bytes, collecting URIs from each distribution
	                // point entry in turn.
	                while (distPointSeqReader.getPosition() < crlDistributionPointsBytes.length) {
	                    Vector uriList = new Vector();
	                    // read DistributionPoint
	                    DerReader derReader = new DerReader();
	                    derReader.init(crlDistributionPointsBytes, crlDistributionPointsBytes.length,
	                            distPointSeqReader.getPosition());
	                    DerElement distPointReader = DerReader.parseElement(crlDistributionPointsBytes, derReader.getPosition());
	                    // Only a name with context tag number 0 (a list of general names) is read;
	                    // tag number 1 and every other value throw below.
	                    if ((distPointReader.getTag()
	                                  & 0x1f) == 0x0) {
	                        // Distribution point name
	                        DerReader typeReader = new DerReader();
	                        typeReader.init(crlDistributionPointsBytes,
	                                    crlDistributionPointsBytes.length,
	                                    derReader.getPosition());
	                        DerElement typeData = DerReader.parseElement(crlDistributionPointsBytes, distPointReader.getValueOffset());
	                        while (typeReader.getPosition() < (typeData.getValueOffset()
	                                    + typeData.getLength())) {
	                            // General name
	                            DerReader generalNameReader = new DerReader();
	                            generalNameReader.init(crlDistributionPointsBytes,
	                                        crlDistributionPointsBytes.length,
	                                        typeReader.getPosition());
	                            // Visits every general name in the current list; only those with
	                            // tag number 6 add a URI, and other name kinds are passed over.
	                            while (generalNameReader.getPosition() < (typeReader.getCurrent().getValueOffset() +
	                                        typeReader.getCurrent().getLength())) {
	                                DerElement valData = DerReader.parseElement(crlDistributionPointsBytes,
	                                            generalNameReader.getPosition());
	                                if ((valData.getTag() & 0x1f) == 6) {
	                                    // uniformResourceIdentifier
	                                    byte[] uriValBytes = new byte[valData.getLength()];
	                                    System.arraycopy(crlDistributionPointsBytes, valData.getValueOffset(),
	                                                uriValBytes, 0, uriValBytes.length);
	                                    try {
	                                        // Every Java platform must support US-ASCII, so the
	                                        // catch only converts a checked exception into the
	                                        // declared type.
	                                        uriList.addElement(new String(uriValBytes, "US-ASCII"));
	                                    } catch(UnsupportedEncodingException e) {
	                                        throw new CertificateEncodingException(e.toString());
	                                    }
	                                }
	                                generalNameReader.skip();
	                            }
	                            typeReader.skip();
	                        }

	                        // drop the URIs when the distribution point has further fields after its name
	                        DerElement distPointSequence =
	                            DerReader.parseElement(crlDistributionPointsBytes, distPointSeqReader.getPosition());
	                        derReader.skip();
	                        int nextFieldPosition = derReader.getPosition();
	                        int sequenceEnd = distPointSequence.getValueOffset() +
	                            distPointSequence.getLength();
	                        if (nextFieldPosition < sequenceEnd) {
	                            uriList.removeAllElements();
	                        }
	                        // URIs of an accepted entry are appended to the overall result in the
	                        // order found, and duplicates across entries are kept.
	                        Enumeration e = uriList.elements();
	                        while (e.hasMoreElements()) {
	                            uris.addElement(e.nextElement());
	                        }
	                    } else if ((distPointReader.getTag()
	                                 & 0x1f) == 0x1) {
	                        throw new CertificateEncodingException(
	                                        "Choice [C] RDN");
	                    } else {
	                        throw new CertificateEncodingException(
	                                        "Choice [C] Unknown");
	                    }
	                    distPointSeqReader.skip();
	                }
	                seqIn.skip();
	            }

	            String[] uriArray = new String[uris.size()];
	            for(int i = 0; i < uriArray.length; ++i) {
	                uriArray[i] = (String)uris.elementAt(i);
	            }
	            return uriArray;
	        }
	    } else {
	        return new String[0];
	    }
	}

	/**
	 * Opens the URL with default connection settings and parses the response body as one X.509
	 * CRL; the result is not added to either set here.
	 */
	protected static X509CRL fetchCrl(String url) throws CertificateException, CRLException, IOException {
        URL urlConnection = new URL(url);
        InputStream in = urlConnection.openConnection().getInputStream();
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
	}

	/**
	 * The CRL joins the in-memory set before any disk work, so getCRLs returns it even when saving
	 * fails, and encoding and I/O errors are swallowed. A file is written only when the base
	 * directory exists; the cache subdirectory is created on first use.
	 */
	public synchronized void cacheCRL(X509CRL crl) {
		cachedCrls.add(crl);
		try {
			if (directory != null && directory.exists()) {
				File saveDir = new File(directory, CACHE_DIR_NAME);
				if (!saveDir.exists())
					saveDir.mkdir();

				if (saveDir.exists()) {
					FileOutputStream out = new FileOutputStream(new File(saveDir, toCacheFileName(crl.getIssuerDN().getName())));
					out.write(crl.getEncoded());
					out.close();
				}
			}
		} catch (CRLException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Builds a fresh set on each call, so callers can change it without affecting the cache. A CRL
	 * held in both sets appears once, since X509CRL equality compares encodings.
	 */
	public synchronized Collection getCRLs() {
		HashSet set = new HashSet();
		set.addAll(baseCrls);
		set.addAll(cachedCrls);

		return set;
	}

	/**
	 * Base directory given to the constructor; when null, nothing is loaded or saved.
	 */
	File directory ;
	/**
	 * Filled only by the constructor, whereas cachedCrls also grows through cacheCRL under this
	 * object's lock.
	 */
	HashSet baseCrls = new HashSet();
	HashSet cachedCrls = new HashSet();

	/**
	 * Content bytes of the cRLDistributionPoints extension ID, compared with the ID's value bytes
	 * without its tag and length.
	 */
	private static final byte CRL_DISTRIBUTION_POINTS_OID[] = new byte[]{(byte)0x55, (byte)0x1d, (byte)0x1f};
}
