/*
 * Pairs a detected profile type with the admin package name that produced it. The package name is
 * empty when no admin was found.
 */
package com.pelvaro.sdk.appcore.dispatch;

/**
 * @exclude
 */
public class ProfileInfo {
    private ProfileType profileType;
    private String adminPackage;

    public ProfileInfo(ProfileType profileType, String adminPackage) {
        this.profileType = profileType;
        this.adminPackage = adminPackage;
    }

    public ProfileType getProfileType() {
        return profileType;
    }
}
