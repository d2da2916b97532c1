package com.pelvaro.client.pnagent.profiledata;

import java.util.Collection;

/**
 * Holds the ProfileData of the accounts the app is working with, one per profile row id.
 */
public interface IProfileDataHandler {

    /** @return the profile held under the row id, or null */
    ProfileData getProfile(int profileRowId);

    boolean containsProfile(int profileRowId);

    /** Holds the profile under its row id, in place of any profile held there before. */
    void addProfile(ProfileData profileData);

    void updateProfile(ProfileData profileData);

    void deleteProfile(int profileRowId);

    /** @return a copy of the profiles held, so that callers may delete while they go through it */
    Collection<ProfileData> getProfilesList();

    boolean isAnyProfileLoggedIn();
}
