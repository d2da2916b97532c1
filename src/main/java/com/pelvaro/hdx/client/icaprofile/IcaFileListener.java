/*
 * Receives each parsed ini entry while IcaFileProfile reads its content, and stores it in that
 * profile under user, section and key; entries that come before any section header are filed under
 * "Default".
 */
package com.pelvaro.hdx.client.icaprofile;

class IcaFileListener implements IniReader.IniListener {

    final IcaFileProfile owner;

    IcaFileListener(IcaFileProfile owner) {
        this.owner = owner;
    }

    @Override
    public boolean onUnrecognized(String section, String key) {
        return false;
    }

    @Override
    public void onEntry(String section, String key, String val) {
        // Default section is for keys that come at the beginning of the file.
        if (section == null || section.isEmpty()) {
            section = "Default";
        }

        if (section.equalsIgnoreCase("ApplicationServers")) {
            // Each key under ApplicationServers becomes the owner's section, so the last one
            // listed wins.
            IcaFileProfile.setSection(owner, key);
        }

        // Store under user.Section.Key
        String k = Profile.ProfileValues.key("user", section, key);
        owner.setProperty(k, val);
    }

    @Override
    public void onSection(String s) {
    }
}
