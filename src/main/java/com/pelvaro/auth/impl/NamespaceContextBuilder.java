/*
 * Collects namespace URI to prefix bindings, keyed by URI in sorted order with repeated prefixes
 * for a URI dropped, and turns them into a NamespaceContextImpl.
 */
package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextBuilder
{
  Map namespaces;

  public NamespaceContextBuilder()
  {
    reset();
  }

  public void addNamespace(String namespaceUri, String prefix)
  {
    List prefixList = (List) namespaces.get(namespaceUri);
    if (prefixList == null)
    {
      prefixList = new ArrayList();
      namespaces.put(namespaceUri, prefixList);
    }
    if (!prefixList.contains(prefix))
    {
      prefixList.add(prefix);
    }
  }

  public NamespaceContext getNamespaceContext()
  {
    return new NamespaceContextImpl(namespaces);
  }

  public void reset()
  {
    // Contexts built before a reset keep their bindings, because NamespaceContextImpl copies the
    // map.
    namespaces = new TreeMap();
  }
}
