package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;

/**
 * This is both an implementation of name spaces as well as the actual name space context
 * 
 */
public class NamespaceContextImpl implements NamespaceContext
{

  /**
   * This is a sorted map from namespace URI to prefix list and cannot be modified after
   * construction. The prefix lists themselves are plain ArrayLists.
   */
  private final Map namespaceMap;

  public NamespaceContextImpl(Map<String, List<String>> namespaceMap)
  {
    this.namespaceMap = buildNamespaceMap(namespaceMap);
  }

  /**
   * Copies the inbound Namespace->prefix[] map and adds the xml and xmlns bindings if missing
   * 
   * @param namespaceMap
   * @return an unmodifiable map
   */
  private Map buildNamespaceMap(Map namespaceMap)
  {
    Map returnParm = copyMap(namespaceMap);
    // Add the default xml and xmlns bindings unless the URIs are already defined
    if (!returnParm.containsKey("http://www.w3.org/XML/1998/namespace"))
    {
	  // The standard xml and xmlns URIs are bound only when the caller has not supplied them, so
	  // caller-supplied prefixes for them are kept.
	  ArrayList prefixList = new ArrayList();
	  prefixList.add("xml");
	  returnParm.put("http://www.w3.org/XML/1998/namespace", prefixList);

    }

    if (!returnParm.containsKey("http://www.w3.org/2000/xmlns/"))
    {
	  ArrayList prefixList = new ArrayList();
	  prefixList.add("xmlns");
	  returnParm.put("http://www.w3.org/2000/xmlns/", prefixList);
    }
    return Collections.unmodifiableMap(returnParm);
  }

  /**
   * This is a deep copy of the inbound map
   * 
   * @param namespaceMap2
   * @return
   */
  private Map copyMap(Map namespaceMap2)
  {
    // A TreeMap gives a stable URI order, so when a prefix is bound to several URIs,
    // getNamespaceURI returns the lexically first URI. Null keys would throw here.
    Map returnParm = new TreeMap();
    Set nsKeySet = namespaceMap2.keySet();
    Iterator it = nsKeySet.iterator();
    while (it.hasNext())
    {
      String nsURI = (String) it.next();
      ArrayList prefixList = new ArrayList();
      Iterator it2 = ((List) namespaceMap2.get(nsURI)).iterator();
      while (it2.hasNext())
      {
        String prefix = (String) it2.next();
        prefixList.add(prefix); // just copy it
      }
      returnParm.put(nsURI, prefixList);
    }
    return returnParm;
  }

  /**
   * This will return the prefix list for a given namespace URI
   * 
   * @param namespaceURI
   * @return a List object that contains the String prefixes
   */
  private List getPrefixList(String namespaceURI)
  {
    return (List) namespaceMap.get(namespaceURI);
  }

  /**
   * Tests for a null parameter
   */
  private String requireNonNull(String parm)
  {
    if (parm == null)
    {
      throw new IllegalArgumentException();
    }
    else
    {
      return parm;
    }
  }

  /**
   * This is a linear scan over every binding. An unbound prefix returns null rather than an empty
   * string.
   */
  public String getNamespaceURI(String prefix)
  {
    // This needs to loop through the entire datastructure to see if it matches. If it does, then return the namespace URI
    // otherwise return null.
    requireNonNull(prefix);
    String returnValue = null;
    Set nsKeySet = namespaceMap.keySet();
    Iterator it = nsKeySet.iterator();
    while (it.hasNext())
    {
      String keyURI = (String) it.next();
      List prefixList = (List) namespaceMap.get(keyURI);
      Iterator it2 = prefixList.iterator();
      while (it2.hasNext())
      {
        String prefixTest = (String) it2.next();
        if (prefixTest.equals(prefix))
        {
          returnValue = keyURI;
          return returnValue;
        }

      }
    }
    return returnValue;

  }

  public String getPrefix(String namespaceURI)
  {
    String returnString = null;
    requireNonNull(namespaceURI);
    // Get the list in order to return the first entry.
    List prefixList = (List) namespaceMap.get(namespaceURI);
    // if not null and the size > 0, return the first element other wise just return null.
    if ((prefixList != null) && (prefixList.size() > 0))
    {
      returnString = (String) prefixList.get(0);
    }
    return returnString;

  }

  /**
   * The returned iterator is over the internal list, so calling remove on it would change the
   * context.
   */
  public Iterator getPrefixes(String namespaceURI)
  {
    requireNonNull(namespaceURI);
    List returnList;
    // Will return an iterator of all prefixes
    List prefixList = getPrefixList(namespaceURI);
    if (prefixList != null)
    {
      returnList = prefixList;
    }
    else
    {
      returnList = new ArrayList(); // return an empty list
    }
    return returnList.iterator();

  }
}
