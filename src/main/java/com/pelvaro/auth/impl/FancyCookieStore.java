/*
 * Extends the basic cookie store with removal by domain and by name. Every public method except
 * domainsMatch is synchronized on the store, so these operations do not interleave. A removal
 * copies the current cookies, keeps those a filter accepts, then clears the store and adds the
 * kept ones back. Domains are compared by URI authority, matching when either one contains the
 * other.
 */
package com.pelvaro.auth.impl;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class FancyCookieStore extends BasicCookieStore {
	public FancyCookieStore() {
		super();
	}

	/**
	 * Keeps only the cookies whose domain matches the given one.
	 */
	public synchronized void removeCookiesNotForDomain(final String domain) {
		removeCookiesMatching(new CookieFilter() {
			@Override
			public boolean accept(Cookie cookie) {
				return !domainsMatch(domain, cookie.getDomain());
			}
		});
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		super.addCookie(cookie);
	}

	@Override
	public synchronized void addCookies(Cookie[] cookies) {
		super.addCookies(cookies);
	}

	public boolean domainsMatch(String domain1, String domain2) {
		try {
			if (!domain1.startsWith("http") && !domain1.startsWith("https")) {
				domain1 = "https://" + domain1;
			}

			String authority = new URI(domain1).getAuthority();

			if (!domain2.startsWith("http") && !domain2.startsWith("https")) {
				domain2 = "https://" + domain2;
			}

			String otherAuthority = new URI(domain2).getAuthority();

			return authority.contains(otherAuthority) || otherAuthority.contains(authority);
		} catch (URISyntaxException e) {
			Log.e("FancyCookieStore", e.toString());
		}
		return false;
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		return super.clearExpired(date);
	}

	/**
	 * Removes cookies with the given name only among matching domains; cookies of other domains
	 * are all kept.
	 */
	public synchronized void removeNamedCookie(final String name, final String domain) {
		removeCookiesMatching(new CookieFilter() {
			@Override
			public boolean accept(Cookie cookie) {
				if (domainsMatch(domain, cookie.getDomain())) {
					return !name.equals(cookie.getName());
				} else {
					// keep cookies for other domains
					return true;
				}
			}
		});
	}

	/**
	 * Clears first, so the store ends up holding exactly the given cookies, and is empty for an
	 * empty iterable; each element is cast to Cookie.
	 */
	public synchronized void replaceAllCookies(Iterable cookies) {
		this.clear();
		for (Object cookie : cookies) {
			this.addCookie((Cookie) cookie);
		}
	}

	/**
	 * Called only from synchronized methods, so the copy, clear and re-add run under the store's
	 * lock. The filter returns true for cookies to keep.
	 */
	private void removeCookiesMatching(CookieFilter filter) {
		List cookies = super.getCookies();
		List filteredList = new ArrayList();
		for (Object item : cookies) {
			Cookie cookie = (Cookie) item;
			if (filter.accept(cookie)) {
				filteredList.add(cookie);
			}
		}

		// Clearing before re-adding is what drops the rejected cookies; the kept ones go back as
		// one array.
		super.clear();
		super.addCookies((Cookie[]) filteredList.toArray(new Cookie[filteredList.size()]));
	}

	private interface CookieFilter {
		boolean accept(Cookie c);
	}

	@Override
	public synchronized List getCookies() {
		return super.getCookies();
	}

	@Override
	public synchronized String toString() {
		return super.toString();
	}
}
