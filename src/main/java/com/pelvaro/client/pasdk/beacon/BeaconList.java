/*
 * Keeps a process-wide cache that maps each ranged Beacon to the BeaconConfig fetched from the hub
 * over the network. The ranging code calls updateHubList once per cycle. It drops cache entries
 * for beacons no longer seen, sorts the current beacons into near and ranged sets by RSSI
 * threshold, and starts one asynchronous details lookup per unknown beacon. It calls
 * callback.onBeacon for ranged beacons whose name is a favorite. populateList rebuilds a UI list
 * from the cache. All state is static, and setFavoriteHubs must run before the other two methods
 * because favoriteHubs starts null and both read it.
 */
package com.pelvaro.client.pasdk.beacon;

import android.util.Log;
import android.widget.ArrayAdapter;

import app.scan.BeaconConfig;
import beacon.hub.BeaconCallback;
import beacon.hub.DeviceDetailsTask;
import beacon.hub.HubNameCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;

/**
 * Keeps the names of ranged hubs, keyed by beacon.
 */
public class BeaconList {
    /**
     * Keys are Beacon instances, so lookups, retainAll and removal all depend on Beacon equality
     * rather than object identity.
     */
    private static final ConcurrentHashMap namesMap = new ConcurrentHashMap();
    /**
     * At most five detail lookups run at once; extra tasks queue in the pool.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    private static Set favoriteHubs;
    private static LoggerFactory.Logger2 logger = LoggerFactory.createLogger(Log.INFO, "BeaconRanger");

    public static Set getFavoriteHubs() {
        return favoriteHubs;
    }

    public static void setFavoriteHubs(Set set) {
        // Copies the set, so later changes to the caller's set do not affect which hubs count as
        // favorites.
        favoriteHubs = new HashSet(set);
    }

    public static void updateHubList(Collection beacons, final Collection rangedBeacons, Collection nearBeacons, final Collection pendingBeacons,
                                     int rssiThreshold, int nearRssiThreshold, final BeaconCallback callback) {
        logger.log("BeaconList.updateHubList.in.beacon size=" + beacons.size() + ";namesMap size=" + namesMap.size());
        // Drops hubs missing from this cycle, so a hub that disappears and returns has its details
        // fetched again.
        namesMap.keySet().retainAll(beacons);
        logger.log("BeaconList.updateHubList.in.after retain.namesMap size=" + namesMap.size());

        for (final Beacon beacon : (Collection<Beacon>) beacons) {
            logger.log("beacon.rssi=" + beacon.getRssi() + ";ip address=" + HubUtil.getBeaconIp(beacon));

            int rssi = beacon.getRssi();
            // The test is strictly greater than, and a higher RSSI means a stronger signal: with a
            // threshold of -70, an RSSI of -65 counts as near and -70 does not.
            if (rssi > nearRssiThreshold) {
                nearBeacons.add(beacon);
            }
            // Beacons that HubUtil classes as near are skipped after the near check, so they never
            // reach the ranged set or trigger a name lookup.
            if (HubUtil.isNearBeacon(beacon)) {
                continue;
            }

            if (rssi > rssiThreshold) {
                rangedBeacons.add(beacon);
            }
            if (!namesMap.containsKey(beacon)) {
                // add new beacon to the map, query its name
                if (pendingBeacons.contains(beacon)) {
                    continue;
                }

                // The beacon is marked pending before the task starts, so later cycles skip it
                // while the lookup is in flight; the reply clears the mark whether it succeeds or
                // fails, so a failed lookup is retried on a later cycle.
                pendingBeacons.add(beacon);
                final String ip = HubUtil.getBeaconIp(beacon);
                new DeviceDetailsTask(new HubNameCallback() {
                    @Override
                    public void onHubName(boolean success, BeaconConfig config) {
                        logger.log("BeaconList.updateHubList.get beacon name.ip="
                                + ip + ".success?" + success + ";name=" + config.invalidName);
                        pendingBeacons.remove(beacon);
                        if (!success) {
                            return;
                        }
                        // Only successful lookups are cached, and the favorite check below runs
                        // once the name is known, against the current contents of rangedBeacons.
                        namesMap.put(beacon, config);

                        // have get its name, check if it needs to call onBeacon
                        if (favoriteHubs.contains(config.invalidName) && rangedBeacons.contains(beacon)) {
                            callback.onBeacon(beacon);
                        }
                    }
                }, logger).executeOnExecutor(executor, ip);
            } else {
                // update beacon information according to new BLE beacon instance
                BeaconConfig config = (BeaconConfig) namesMap.get(beacon);
                // Removing before putting stores the new Beacon instance as the key, because a put
                // on an existing key keeps the old key object; populateList reads RSSI from the
                // key, so this keeps the shown signal strength current.
                namesMap.remove(beacon);
                namesMap.put(beacon, config);

                // A known favorite that is still ranged triggers the callback on every cycle it is
                // seen, not only the first time.
                if (favoriteHubs.contains(config.invalidName) && rangedBeacons.contains(beacon)) {
                    callback.onBeacon(beacon);
                }
            }
        }
    }

    public static void populateList(List list, ArrayAdapter adapter) {
        // The caller's list is cleared and refilled in place, so the adapter bound to it sees the
        // new contents after notifyDataSetChanged.
        list.clear();
        for (Beacon beacon : (Set<Beacon>) namesMap.keySet()) {
            BeaconConfig config = (BeaconConfig) namesMap.get(beacon);
            list.add(new HubItem(config.invalidName,
                    HubUtil.getBeaconIp(beacon),
                    beacon.getRssi()));
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                return compareHubItems((HubItem) o, (HubItem) t1);
            }

            public int compareHubItems(final HubItem item1,
                                       final HubItem item2) {
                // Favorites sort ahead of non-favorites, and within each group a higher RSSI sorts
                // first: for items at -60 and -75, -75 - (-60) = -15, so the -60 item comes first.
                if (favoriteHubs.contains(item1.getFriendlyName())
                        && favoriteHubs.contains(item2.getFriendlyName())) {
                    return item2.getRssi() - item1.getRssi();
                } else if (favoriteHubs.contains(item1.getFriendlyName())) {
                    return -1;
                } else if (favoriteHubs.contains(item2.getFriendlyName())) {
                    return 1;
                } else {
                    return item2.getRssi() - item1.getRssi();
                }
            }
        });

        // Must run after sorting, so the view redraws in the final order.
        adapter.notifyDataSetChanged();
    }
}
