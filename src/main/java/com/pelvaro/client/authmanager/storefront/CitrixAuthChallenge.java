/*
 * Builds an object from a WWW-Authenticate challenge of the CITRIX_AUTH_TYPE scheme. The object
 * holds the realm, request-token template, reason, service-root hint, locations and the URI of the
 * request that drew the challenge. Parse(HttpResponse, URI) requires a 401 status, the header and
 * the scheme name, then calls Parse(String, URI). That method takes the text after the scheme
 * name, splits it into key/value pairs with PairParser and reads each known key. Instances are
 * filled only by Parse, and the getters return those fields as parsed.
 */
package com.pelvaro.client.authmanager.storefront;

import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Util;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class CitrixAuthChallenge
{
    public static final String CITRIX_AUTH_TYPE = "CitrixAuth";
    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    // Challenge key names
    final static private String RealmName = "realm";
    /**
     * Lookups use these exact, case-sensitive names against the trimmed keys that PairParser
     * produces.
     */
    final static private String RequestTokenTemplateName = "reqtokentemplate";
    final static private String LocationsName = "locations";
    final static private String ServiceRootHintName = "serviceroot-hint";
    final static private String ReasonName = "reason";

    /**
     * Parse replaces this empty list with the parsed locations, which is null when the challenge
     * has no locations key.
     */
    private List<String> m_locations = new ArrayList<String>();
    private String m_realm;
    /**
     * Comes from the caller's requestUrl argument, not from the header.
     */
    private URI m_requestUri;
    private String m_reason;
    private String m_serviceRootHint;
    private String m_reqTokenTemplate;

    public URI getRequestUri()
    {
        return m_requestUri;
    }

    public String getLocation(int index)
    {
        return m_locations.get(0);
    }

    public String getRealm()
    {
        return m_realm;
    }

    public String getReason()
    {
        return m_reason;
    }

    public String getServiceRootHint()
    {
        return m_serviceRootHint;
    }

    public String getTokenTemplate()
    {
        return m_reqTokenTemplate;
    }

    /**
     * Detect if a WWW-Authenticate header value contains a Citrix Authentication challenge
     *
     * @param challenge WWW-Authenticate (challenge) value
     * @return True if the challenge is a Citrix Authentication challenge.  False otherwise.
     */
    public static boolean IsCitrixAuthChallenge(String challenge)
    {
        boolean isCitrixChallenge = false;

        // A null or empty value is never treated as a challenge.
        if (Util.isNullOrEmptyString(challenge))
        {
            Log.d("IsCitrixAuthChallenge", "Challenge string is null or empty");

            isCitrixChallenge = false;
        }
        else
        {
            String authType = CitrixAuthChallenge.CITRIX_AUTH_TYPE;
            // A case-sensitive substring test, so the scheme can appear anywhere: "Negotiate,
            // CitrixAuth realm=\"Store\"" returns true.
            isCitrixChallenge = challenge.contains(authType);
        }

        return isCitrixChallenge;
    }

    public static CitrixAuthChallenge Parse(HttpResponse response, URI requestUrl) throws DeliveryServicesException
    {
        String challengeparserTag = "CitrixAuthChallenge.Parse";

        // Only a 401 response may hold a challenge; any other status is an unexpected-challenge
        // error.
        int statuscode = response.getStatusLine().getStatusCode();

        if (HttpStatus.SC_UNAUTHORIZED != statuscode)
        {
            Log.e(challengeparserTag, "Tried to create CitrixAuthChallenge from response with status code " + statuscode);
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        // Only the first WWW-Authenticate header is read, so a challenge sent in a later header of
        // the same response is rejected.
        Header wwwAuthenticateHeader = response.getFirstHeader(CitrixAuthChallenge.WWW_AUTHENTICATE_HEADER);
        if (wwwAuthenticateHeader == null)
        {
            Log.e(challengeparserTag, "Didn't receive WWW-Authenticate header in response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        String wwwAuthenticateValue = wwwAuthenticateHeader.getValue();
        if (!IsCitrixAuthChallenge(wwwAuthenticateValue))
        {
            Log.e(challengeparserTag, "Failed to create challenge object from response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        // The string overload returns null only when the scheme name is absent, which the check
        // above has already ruled out.
        CitrixAuthChallenge challenge = CitrixAuthChallenge.Parse(wwwAuthenticateValue, requestUrl);

        if (challenge == null)
        {
            Log.e(challengeparserTag, "Failed to create challenge object from response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        return challenge;
    }


    public static CitrixAuthChallenge Parse(String challenge, URI requestUrl)
    {
        // Null or empty input throws instead of returning null; the response overload never gets
        // here with such a value, because IsCitrixAuthChallenge has already rejected it.
        if (Util.isNullOrEmptyString(challenge))
        {
            throw new IllegalArgumentException("challenge");
        }
        else
        {
            if (!IsCitrixAuthChallenge(challenge))
            {
                return null;
            }
            else
            {

                // For "CitrixAuth realm=\"Store\", locations=\"a|b\"" this yields "
                // realm=\"Store\", locations=\"a|b\"", which becomes the map {realm=Store,
                // locations=a|b} and then the locations [a, b].
                String challengekeyValueString = GetCitrixAuthChallengeKeyValueString(challenge);

                Map<String, String> challengecontents = PairParser.ParsePairs(challengekeyValueString);

                String realm = CitrixAuthChallenge.GetRealm(challengecontents);

                String reqTokenTemplate = GetRequiredTokenTemplateFromChallenge(challengecontents);

                String reason = GetReasonFromChallenge(challengecontents);

                String serviceRootHint = GetServiceRootHintFromChallenge(challengecontents);

                // Any key that is missing leaves its field null; only the presence of the scheme
                // name is required.
                List<String> locations = GetLocationsFromChallenge(challengecontents);

                CitrixAuthChallenge parsedChallenge = new CitrixAuthChallenge();
                parsedChallenge.m_locations = locations;
                parsedChallenge.m_realm = realm;
                parsedChallenge.m_requestUri = requestUrl;
                parsedChallenge.m_reason = reason;
                parsedChallenge.m_serviceRootHint = serviceRootHint;
                parsedChallenge.m_reqTokenTemplate = reqTokenTemplate;

                return parsedChallenge;
            }
        }
    }

    /**
     * Does not check for the scheme name itself, so callers should pass a string already known to
     * contain it.
     */
    public static String GetRealm(String challenge)
    {
        String challengekeyValueString = CitrixAuthChallenge.GetCitrixAuthChallengeKeyValueString(challenge);

        Map<String, String> challengecontents = PairParser.ParsePairs(challengekeyValueString);

        return CitrixAuthChallenge.GetRealm(challengecontents);
    }

    // Returns the key/value pairs section of the challenge (CitrixAuth is on the bit on the left; this gives the part on the right side)
    private static String GetCitrixAuthChallengeKeyValueString(String challenge)
    {
        // The first occurrence of the scheme name marks the cut: in "CitrixAuth realm=x", idx is 0
        // and offset is 10, so " realm=x" is returned.
        int idx = challenge.indexOf(CITRIX_AUTH_TYPE);
        int offset = CITRIX_AUTH_TYPE.length();

        return challenge.substring(idx + offset);
    }

    private static String GetRealm(Map<String, String> challengeData)
    {
        return challengeData.get(RealmName);
    }

    private static String GetRequiredTokenTemplateFromChallenge(Map<String, String> challengeData)
    {
        return challengeData.get(RequestTokenTemplateName);
    }

    private static String GetServiceRootHintFromChallenge(Map<String, String> challengeData)
    {
        return challengeData.get(ServiceRootHintName);
    }

    private static String GetReasonFromChallenge(Map<String, String> challengeData)
    {
        return challengeData.get(ReasonName);
    }

    private static List<String> GetLocationsFromChallenge(Map<String, String> challengeData)
    {
        String locations = challengeData.get(LocationsName);

        // Left null when the key is absent, so callers can tell "no locations" apart from an empty
        // list.
        List<String> locationsList = null;

        if (locations != null)
        {
            locationsList = new ArrayList<String>();
            // The pipe is escaped because split takes a regular expression; "a|b|" gives [a, b],
            // since String.split drops trailing empty strings, while an empty value gives one
            // empty string.
            String[] locationsarray = locations.split("\\|");

            for (String location : locationsarray)
            {
                locationsList.add(location);
            }
        }

        return locationsList;
    }

    /**
     * Passes the challenge to CtxIoUtils.ensureNonNull with a message naming the
     * challenge-received status and returns its result, for callers whose task status promises a
     * challenge.
     */
    public static CitrixAuthChallenge ensureNonNull(CitrixAuthChallenge challenge)
    {
        return CtxIoUtils.ensureNonNull(challenge, "Logic error: asyncTaskResult = "
                + AsyncTaskStatus.StatusDeliveryServicesChallengeReceived.name() + " but Challenge is null");
    }
}
