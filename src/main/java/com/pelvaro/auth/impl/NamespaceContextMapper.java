/*
 * Resolves XML namespace prefixes and URIs from a fixed table built once at construction. The
 * constructor copies the caller's URI-to-prefix-list map into a sorted map with fresh lists, adds
 * the standard xml and xmlns bindings when their URIs are missing, and wraps the result read-only.
 * Later changes to the caller's map therefore do not affect lookups. Each lookup rejects a null
 * argument with IllegalArgumentException.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * NamespaceContext backed by a map from namespace URI to its list of
 * prefixes. The standard xml and xmlns namespaces are always included.
 */
public class NamespaceContextMapper implements NamespaceContext  {

	private final Map<String, List<String>> m_UriToNnamespaces;

	public NamespaceContextMapper(Map<String, List<String>> uriToNamespaces) {
		
		m_UriToNnamespaces = addConstants(uriToNamespaces);
	}

	
	@Override
	public String getNamespaceURI(String prefix) {
		verifyNotNull(prefix);
		
		// Keys are visited in ascending URI order, so a prefix listed under several URIs resolves
		// to the first of them. For example, with "p" under both "urn:b" and "urn:a", this returns
		// "urn:a". The result is null when no list holds the prefix.
		for(String key:m_UriToNnamespaces.keySet()) {
			
			List<String> prefixes = (List<String>)m_UriToNnamespaces.get(key);
			for(String pref:prefixes) {
				
				if(pref.equals(prefix)) {
					
					return key;
				}
			}
		}
		
		return null;
	}

	
	@Override
	public String getPrefix(String namespaceURI) {
		String prefix = null;
		
		verifyNotNull(namespaceURI);
		
		List<String> prefixes = m_UriToNnamespaces.get(namespaceURI);
		// The first prefix in the list wins, and an unknown URI or an empty list gives null.
		if(prefixes != null && prefixes.size() > 0) {
			prefix = (String)prefixes.get(0);
		}

		return prefix;
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		
		java.util.Iterator<String> iter = null;
		
		verifyNotNull(namespaceURI);
		
		// An unknown URI yields an iterator over an empty list rather than null.
		List<String> list = getPrefixesForURI(namespaceURI);
		
		if(list != null) {
			
			iter = list.iterator();
		}
		else {
			
			List<String> emptyList = new ArrayList<String>();			
			iter = emptyList.iterator();
		}
		
		return iter;
	}
		
	/**
	 * Helpers
	 */		
	private String verifyNotNull(String reference) {
		if(reference == null) {
			throw new IllegalArgumentException();
		}
		
		return reference;
	}

	private List<String> getPrefixesForURI(String uri) {

		return m_UriToNnamespaces.get(uri);
	}
	
	/**
	 * An entry that the input already has for either standard URI is kept as given and is not
	 * replaced.
	 */
	private Map<String, List<String>> addConstants(Map<String, List<String>> map) {
		
		Map<String, List<String>> toReturnMap = cloneMap(map);
		
        if (!toReturnMap.containsKey(XMLConstants.XML_NS_URI)) {
            
        	List<String> prefixList = new ArrayList<String>();
            prefixList.add(XMLConstants.XML_NS_PREFIX);
            toReturnMap.put(XMLConstants.XML_NS_URI, prefixList);
        }
        if (!toReturnMap.containsKey(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
            List<String> prefixList = new ArrayList<String>();
            prefixList.add(XMLConstants.XMLNS_ATTRIBUTE);
            toReturnMap.put(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefixList);
        }
        return Collections.unmodifiableMap(toReturnMap);
	}
	
	private Map<String, List<String>> cloneMap(Map<String, List<String>> map) {
		Map<String, List<String>> newMap = new TreeMap<String, List<String>>(); 
		
		for(String key : map.keySet()) {
			List<String> values = new ArrayList<String>();
			List<String> currentValues = map.get(key);
			for(String prefix : currentValues) {
				values.add(prefix);
			}
			newMap.put(key, values);
		}
		return newMap;
	}
}
