package com.pelvaro.hdx.client.capability;

import com.pelvaro.hdx.client.icaprofile.Profile;

/**
 * Flag-only capability 43: the peer takes part in MTU discovery. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class MtuDiscoveryCapability extends FlagCapability
{

    public MtuDiscoveryCapability()
    {
        super();
        gID = 43;
    }

    public MtuDiscoveryCapability(byte[] bytes, int offset, Profile profile)
    {
        this();
    }

}
