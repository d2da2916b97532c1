package com.pelvaro.client.certificatehandling;

import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Host name check that first runs the strict verifier of the base class and then also requires a
 * certificate name to sit exactly one label below the configured domain.
 */
public class X509CtxStrictHostNameVerifier extends AbstractVerifier {

	private String m_domainName = "";

	public X509CtxStrictHostNameVerifier(String domainName) {
		if (domainName != null) {
			// A null domain leaves the empty default, so every name is then matched against a lone
			// ".".
			m_domainName = domainName.toLowerCase();
		}
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)
			throws SSLException {
		// The base strict check runs first; if it throws, the domain check is never reached.
		super.verify(host, cns, subjectAlts, true /* strict */);

		LinkedList<String> names = new LinkedList<String>();

		// copy the first CN in the certificate, typically there will be only one CN
		if ((cns != null) && (cns.length > 0) && (cns[0] != null)) {
			names.add(cns[0]);
		}

		// Copy all subject alternate names
		if (subjectAlts != null) {
			for (String subjectAlt : subjectAlts) {
				if (subjectAlt != null) {
					names.add(subjectAlt);
				}
			}
		}

		// Buffer to log the subject names in the certificate
		StringBuffer buf = new StringBuffer();
		boolean match = false;
		// With domain "hello.com" this is ".hello.com", so "xhello.com" cannot match by suffix
		// alone.
		String domainNamePrependedWithDot = "." + m_domainName;
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String subjectName = it.next();
			// Names are lowered here and the domain in the constructor, so the match ignores case.
			subjectName = subjectName.toLowerCase();

			buf.append(" <");
			buf.append(subjectName);
			buf.append('>');
			if (it.hasNext()) {
				buf.append(" OR");
			}

			// The first matching name ends the loop, so the log text lists only the names checked
			// up to that point.
			match = isDomainNameMatchesSubjectNameExactly(
					domainNamePrependedWithDot, subjectName);
			if (match) {
				break;
			}

		}

		// No names at all, or none matching, both end here with the exception.
		if (!match) {
			throw new SSLException(
					"Domain name didn't match any of the subject names " +
					"in the certificate: <" + m_domainName + "> !=" + buf);
		}
	}


	/*
	 * Returns true if the subject name is exactly one domain element
	 * followed by the domain name.
	 */

	//
	// Ex:
	// Domain Name = hello.com
	// host.hello.com matches, a.host.hello.com does not
	//
	private static boolean isDomainNameMatchesSubjectNameExactly(
			String domainNamePrependedWithDot, String subjectName) {

		boolean bNameValid;

		// A name equal to the bare domain, with no dot in front, fails this check.
		bNameValid = subjectName.endsWith(domainNamePrependedWithDot);

		if (bNameValid) {
			String subjectNameWithoutNonWildcardPortion = subjectName.substring(0, subjectName.lastIndexOf(domainNamePrependedWithDot));
			// With domain ".hello.com", "host.hello.com" leaves "host" and passes, while
			// "a.host.hello.com" leaves "a.host" and fails.
			if (subjectNameWithoutNonWildcardPortion.contains(".")) {
				bNameValid = false;
			}

		}

		return bNameValid;
	}
}
