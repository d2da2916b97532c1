/*
 * Holds parsed manifest values as a string map plus a policy list, exposing the package name
 * through the "AppID" map key.
 */
package com.pelvaro.client.deliveryservices.mam.parsers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Class to store the parsed Manifest MAM values
 * 
 */
public class ManifestMAM
{
    private final static String KEY_APP_ID = "AppID";

    private final static int INITIAL_ARRAYLIST_CAPACITY = 3;

    public HashMap<String, String> m_map = new HashMap<String, String>();

    public ArrayList<String> m_policyList = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);

    public String getPkgName()
    {
        // Returns null when no AppID entry was stored.
        return m_map.get(KEY_APP_ID);
    }

}
