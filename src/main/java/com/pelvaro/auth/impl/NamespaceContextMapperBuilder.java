/*
 * Collects URI-to-prefix bindings in a sorted map and turns them into a NamespaceContextMapper,
 * and reset starts over with a new empty map.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;

/**
 * A builder class for namespace mappers and their 
 * supporting structure/interface.
 */
public class NamespaceContextMapperBuilder 
{
	Map<String, List<String>> m_map;

	public NamespaceContextMapperBuilder() {

		reset();
	}
		
	public void add(String namespaceURI, String prefix) {
		
		List<String> prefixList = (List<String>) m_map.get(namespaceURI);
		
		if(prefixList == null) {
			prefixList = new ArrayList<String>();
			m_map.put(namespaceURI, prefixList);			
		}

		// A prefix repeated for the same URI is stored once, but the same prefix may still be
		// added under different URIs.
		if(!prefixList.contains(prefix)) {			
			prefixList.add(prefix);
		}
	}
	
	public void reset() {
		m_map = new TreeMap<String, List<String>>();
	}

	public NamespaceContext createNamespaceContext() {
		
		return new NamespaceContextMapper(m_map);  /* Copies the list */
	}
}
