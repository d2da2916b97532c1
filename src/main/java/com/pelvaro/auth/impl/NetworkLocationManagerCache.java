/*
 * Shares one LocationTracker among all store configurations that have the same beacon list,
 * creating each tracker through the supplied factory the first time its key is asked for. The key
 * lists each beacon in order, so the same beacons in a different order get a separate tracker. All
 * access to the map is synchronized on the instance.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.StoreConfiguration;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import network.location.LocationTracker;
import network.location.LocationTrackerFactory;

public class NetworkLocationManagerCache
{

  private Map cache = new Hashtable(10);
  private LocationTrackerFactory m_factory;

  public NetworkLocationManagerCache(LocationTrackerFactory a_factory)
  {
    if (a_factory == null)
    {
      throw new RuntimeException("NetworkLocationManagerCache given null factory");
    }
    m_factory = a_factory;
  }

  /**
   * Example: an external beacon then an internal one give "e" + url1 + CRLF + "i" + url2 + CRLF;
   * every non-External type gets 'i', and no beacons give an empty key.
   */
  private static String buildCacheKey(StoreConfiguration a_storeConfig)
  {
    StringBuilder sb = new StringBuilder(200);
    Iterator it = java.util.Arrays.asList(a_storeConfig.getBeacons()).iterator();
    while (it.hasNext())
    {
      BeaconInfo next = (BeaconInfo) it.next();
      if (next.getBeaconType() == BeaconInfo.BeaconType.External)
      {
        sb.append('e');
      }
      else
      {
        sb.append('i');
      }
      sb.append(next.getUrl().toString());
      sb.append("\r\n");
    }
    return sb.toString();
  }

  /**
   * Resets each tracker but keeps it cached, so later lookups return the same reset trackers.
   */
  public synchronized void disposeAll()
  {
    Iterator it = cache.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry next = (Map.Entry) it.next();
      LocationTracker currValue = (LocationTracker) next.getValue();
      currValue.reset();
    }
  }

  public synchronized LocationTracker getOrCreateEntry(StoreConfiguration a_storeConfig)
  {
    String key = buildCacheKey(a_storeConfig);
    LocationTracker res = (LocationTracker) cache.get(key);
    if (res == null)
    {
      res = m_factory.createTracker();
      // Beacons are set only when the tracker is created, and later configurations with the same
      // key reuse it.
      res.setBeacons(a_storeConfig.getBeacons());
      cache.put(key, res);
    }
    return res;
  }
}
