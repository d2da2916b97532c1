/*
 * Loads the audio virtual driver only when both native codec libraries report loaded and the
 * profile's audio setting reads as non-zero.
 */
package com.pelvaro.client.module.vd.audio;

import com.badlogic.gdx.audio.io.VorbisDecoder;
import com.pelvaro.VorbisEncoder.VorbisEncoder;
import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

/**
 * Determine if the audio virtual driver should be loaded/activated.
 */
public final class CanLoad extends BaseCanLoad
{
    @Override
    public boolean shouldLoad(Profile profile)
    {

        boolean ret = false;

        // When either native library is missing, the profile is never read and false is returned.
        if (VorbisDecoder.c() && VorbisEncoder.isbLibLoaded()) {

            // The two numeric arguments are passed through as given, and any non-zero value
            // enables the driver.
            ret = Profile.ProfileValues.getInt(profile, ICAProfile.audioSettingKey, 10, 2) != 0;

            LogFacade.logInfoFeature("AudioVirtualDriver", "VirtualDrivers", "Audio Virtual Driver load status: " + ret);
        } else {
            LogFacade.logInfoFeature("AudioVirtualDriver", "VirtualDrivers", "Not loading audio virtual channel due to unavailability of native libs");

        }

        return ret;
    }
}
