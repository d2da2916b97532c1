package com.pelvaro.hdx.client.icaprofile;

import java.util.Properties;

/**
 * A Profile whose values are held in the profile itself, set with put or setProperty.
 */
public class IcaProfile extends Properties implements Profile {
}
