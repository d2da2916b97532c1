package com.pelvaro.client.pnagent.networking;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class that manipulates the URLs pertaining to config.xml as required.
 *
 * The methods in this class return a string URL that points to config.xml. If it is not possible to do so,
 * null is returned.
 */
public class ConfigXmlPathBuilder
{

    /**
     * The path where the config.xml must reside, relative to the site root. Used when the given address has no path.
     */
    private static final String CONFIG_XML_PATH = "/citrix/pnagent/config.xml";

    /**
     *
     * @param hostname
     *                 hostname entered by user and passed to us by the caller.
     * @return true if hostname can be parsed as a URL, false otherwise.
     */
    private static boolean isValidUrl(String hostname)
    {
        // Only the URL syntax is checked; nothing is contacted.
        boolean bResult = false;

        try
        {
            new URL(hostname);
            bResult = true;
        }
        catch (MalformedURLException e)
        {
            bResult = false;
        }

        return bResult;
    }

    /**
     *
     * @param hostname
     *                 hostname entered by user and passed to us by the caller.
     * @return full URL to config.xml, either http or https or null.
     */
    public static String buildConfigXmlUrl(String hostname)
    {
        String fqdnHostName = null;
        try
        {
            // Step 1: Make sure we have a well formed string representation for the protocol.
            // No protocol ==> assume http

            if (!isValidUrl(hostname))
            {
                // Input without a scheme, such as "server.example", is not a URL, so http is
                // assumed.
                fqdnHostName = "http://" + hostname;
            }
            else
            {
                fqdnHostName = hostname;
            }

            try
            {
                URL url = new URL(fqdnHostName);

                if (url.getPath().equals(""))
                    fqdnHostName += CONFIG_XML_PATH;

                return fqdnHostName;
            }
            catch (MalformedURLException e)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // Any other failure returns whatever string was built so far, possibly null.
            return fqdnHostName;
        }
    }
}
