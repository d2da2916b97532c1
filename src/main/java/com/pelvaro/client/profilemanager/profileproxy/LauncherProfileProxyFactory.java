/*
 * Builds UriBasedProfileProxy instances, either by parsing a raw launch URI string or by wrapping
 * a LaunchAppUriParser that is already built.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.util.Log;

import com.pelvaro.client.UriParsers.LaunchAppUriParser;

import java.net.URISyntaxException;

public class LauncherProfileProxyFactory {
	/**
	 * Returns null when the string fails to parse, because the URISyntaxException is logged and
	 * printed here rather than rethrown, so callers must check for null.
	 */
	public static ProfileProxy createProfileProxy(String uri) {
		UriBasedProfileProxy proxy = null;
		try{
			proxy = new UriBasedProfileProxy(uri);
		} catch (URISyntaxException ex) {
			Log.v("createProfileProxy", "Caught URISyntaxException in createProfileProxy from URI");
			ex.printStackTrace();
		}
		return proxy;
	}
	public static ProfileProxy createProfileProxy(LaunchAppUriParser parser) {
		UriBasedProfileProxy proxy = new UriBasedProfileProxy(parser);
		return proxy;
	}
}
