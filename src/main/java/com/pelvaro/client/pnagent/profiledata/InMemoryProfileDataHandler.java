/*
 * Keeps one ProfileData per profile row id in a map that is guarded by the singleton's own
 * monitor. Every instance method synchronizes on that object. The static loader also locks it
 * around its lookup, database load and insert, so threads never see the map half updated. Callers
 * get profiles either by row id or as a snapshot list.
 */
package com.pelvaro.client.pnagent.profiledata;

import android.content.Context;

import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide store of ProfileData, shared by the store UI (PNAgentCore) and the managed-app
 * service, which run on different threads.
 */
public final class InMemoryProfileDataHandler implements IProfileDataHandler {

    /**
     * Created when the class loads, so getInstance needs no lock and always returns this same
     * object.
     */
    private static final InMemoryProfileDataHandler INSTANCE = new InMemoryProfileDataHandler();

    /**
     * HashMap is not thread-safe by itself, so each access happens while holding the INSTANCE
     * monitor.
     */
    private final Map<Integer, ProfileData> m_profiles = new HashMap<>();

    private InMemoryProfileDataHandler() {
    }

    public static IProfileDataHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the profile held for the row id, or loads it from the database and holds it.
     * @throws InvalidProfileException when the database has no such profile
     */
    public static ProfileData getProfile(Context context, ProfileDatabase db, int profileRowId) throws InvalidProfileException {
        // Holding the lock across lookup, load and add makes the miss-then-load step atomic. Two
        // threads asking for the same id load it once. The inner synchronized calls re-enter the
        // same lock.
        synchronized (INSTANCE) {
            ProfileData profileData = INSTANCE.getProfile(profileRowId);
            if (profileData == null) {
                // If the proxy or load throws InvalidProfileException, nothing is added and the
                // exception reaches the caller.
                profileData = ProfileData.loadProfileFromDb(context, db, profileRowId,
                        ProfileProxyFactory.createProfileProxy(profileRowId, db));
                INSTANCE.addProfile(profileData);
            }
            return profileData;
        }
    }

    @Override
    public synchronized ProfileData getProfile(int profileRowId) {
        return m_profiles.get(profileRowId);
    }

    @Override
    public synchronized boolean containsProfile(int profileRowId) {
        return m_profiles.containsKey(profileRowId);
    }

    @Override
    public synchronized void addProfile(ProfileData profileData) {
        // The key comes from the profile itself, so an existing entry under that row id is
        // replaced.
        m_profiles.put(profileData.getProfileRowId(), profileData);
    }

    @Override
    public synchronized void updateProfile(ProfileData profileData) {
        // Same as addProfile: puts the profile even if the row id was not held before.
        m_profiles.put(profileData.getProfileRowId(), profileData);
    }

    @Override
    public synchronized void deleteProfile(int profileRowId) {
        m_profiles.remove(profileRowId);
    }

    @Override
    public synchronized Collection<ProfileData> getProfilesList() {
        // Order follows the HashMap and is not fixed.
        return new ArrayList<>(m_profiles.values());
    }

    @Override
    public synchronized boolean isAnyProfileLoggedIn() {
        // Returns on the first logged-in profile. An empty map gives false.
        for (ProfileData profileData : m_profiles.values()) {
            if (profileData.isLoggedIn()) {
                return true;
            }
        }
        return false;
    }
}
