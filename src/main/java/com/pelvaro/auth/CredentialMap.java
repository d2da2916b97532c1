/*
 * Maps credential field names to sets of string values and turns them into a URL-encoded form
 * body. Single values are stored as one-element sets. The single-value getters accept only keys
 * whose set has exactly one entry.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CredentialMap
{
  private Map<String, Set<String>> m_map;

  public CredentialMap()
  {
    this.m_map = new HashMap<>();
  }

  /**
   * A null source yields an empty map. Otherwise each set is copied into a new HashSet, so later
   * edits to either map's sets stay separate; null sets stay null.
   */
  public CredentialMap(CredentialMap toCopy) {
    if (toCopy == null) {
      this.m_map = new HashMap<>();
    } else {
      this.m_map = copyMap(toCopy.m_map);
    }
  }

  public void put(String key, Set<String> values) {
    setMultipleValue(key, values);
  }

  public void put(String key, String value) {
    setSingleValue(key, value);
  }

  /**
   * Replaces any earlier values for the key, so putting "a" and then "b" leaves just {"b"}.
   */
  public void setSingleValue(String key, String value) {
    Set<String> values = new HashSet<>();
    values.add(value);
    this.m_map.put(key, values);
  }

  /**
   * The set is stored as given, not copied, so the caller's later changes to it show here.
   */
  public void setMultipleValue(String key, Set<String> values) {
    this.m_map.put(key, values);
  }

  /**
   * Returns null both when the key is missing and when its set holds zero or several values:
   * {"x","y"} gives null, while {"x"} gives "x".
   */
  public String getSingleValueOrNull(String key)
  {
    String result = null;

    Set<String> values = this.m_map.get(key);
    if ((values != null) && (values.size() == 1)) {
      result = values.iterator().next();
    }
    return result;
  }

  public Set<String> getStringSetValueOrNull(String key)
  {
    Set<String> values = this.m_map.get(key);

    if (values == null) {
      values = null;
    }

    return values;
  }

  /**
   * Uses the same test as getSingleValueOrNull, but a missing or multi-valued key throws a system
   * error instead.
   */
  public String getSingleValue(String key) throws AuthManException
  {
    String value = getSingleValueOrNull(key);
    if (value == null) {
      throw AuthManException.systemError("CredentialMap.getSingleValue - value count is not 1");
    }
    return value;
  }

  public HttpEntity toEntity() throws AuthManException
  {
    try {
      return new UrlEncodedFormEntity(getNameValuePairs(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw AuthManException.systemError("Failed to URL encode a CredentialMap");
    }
  }

  public void remove(String key) {
    this.m_map.remove(key);
  }

  /**
   * Returns the map's live key view, so removing a key through it removes the entry.
   */
  public Set<String> keySet() {
    return this.m_map.keySet();
  }

  public boolean contains(String key) {
    return this.m_map.containsKey(key);
  }

  public void clear() {
    this.m_map.clear();
  }

  /**
   * Emits one pair per value, so key "k" with {"1","2"} becomes k=1&k=2 in the body built by
   * toEntity, in no set order. The initial capacity counts keys, and the list grows past it.
   */
  private List<NameValuePair> getNameValuePairs() {
    List<NameValuePair> nameValuePairs = new ArrayList<>(this.m_map.size());

    for (Map.Entry<String, Set<String>> entry : this.m_map.entrySet()) {
      for (String val : entry.getValue())
      {
        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), val));
      }
    }
    return nameValuePairs;
  }

  private static Map<String, Set<String>> copyMap(Map<String, Set<String>> toCopy) {
    Map<String, Set<String>> newSet = new HashMap<>();

    for (Map.Entry<String, Set<String>> entry : toCopy.entrySet()) {
      HashSet<String> set = entry.getValue() == null ? null : new HashSet<>(entry.getValue());
      newSet.put(entry.getKey(), set);
    }
    return newSet;
  }
}
