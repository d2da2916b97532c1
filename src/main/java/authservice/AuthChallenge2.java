package authservice;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.AuthUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;

/**
 * This class represents a Citrix {@code WWW-Authenticate} challenge.
 */
public class AuthChallenge2 {
    /**
     * The complete list of service locations to which the client may contact to
     * acquire a token.
     */
    private List locations;

    /** Realm which identifies the server. */
    private String realm;

    /**
     * Taken from the "reqtokentemplate" attribute and copied into the token request body.
     */
    private String requestTokenTemplate;

    /**
     * Taken from the "reason" attribute; it must be non-empty for the challenge to pass isValid.
     */
    private String reason;

    /** The original URL that was accessed. */
    private AMUrl serviceUrl;

    /** A hint as to the root path. */
    private AMUrl serviceRootHint;

    /**
     * Constructor.
     */
    public AuthChallenge2(final String challenge, final AMUrl serviceUrl)
            throws AuthManException {
        // Must exist before parse, which appends each parsed location to this list.
        locations = new ArrayList();

        // Parsing fills every field except serviceUrl, and it throws on any malformed or
        // incomplete challenge.
        parse(challenge);

        setServiceUrl(serviceUrl);

        verify();
    }

    /**
     * This method extracts and parses a Citrix authentication challenge, if
     * present, from a HTTP response. If the challenge is found, it is parsed,
     * verified and converted to a Java object.
     *
     * @param responseHeaders
     *            The HTTP response headers.
     * @param serviceUrl
     *            The service url that produced the HTTP response.
     * @return The challenge or null if no challenge was found.
     * @throws AuthManException
     *             Thrown if anything goes wrong.
     */
    @SneakyThrows
    public static AuthChallenge2 extractIfPresent(
            final Header[] responseHeaders, final AMUrl serviceUrl) {
        AuthUtils.logDebugFormatted(
                "AuthChallenge.extractAuthChallengeIfPresent");

        //
        // Extract the Citrix auth challenge(s) from
        // WWW-Authenticate headers from the HTTP response headers.
        //
        final List citrixChallenges = new ArrayList();

        // Header names are compared case-insensitively. Only values that pass isCitrixAuthHeader
        // are kept, so other WWW-Authenticate schemes are ignored.
        for (final Header header : responseHeaders) {
            if ("WWW-Authenticate".equalsIgnoreCase(header.getName())) {
                if (isCitrixAuthHeader(header.getValue())) {
                    citrixChallenges.add(header.getValue());
                }
            }
        }

        // More than one Citrix challenge is a protocol error rather than a reason to pick one.
        // Zero challenges is not an error.
        if (citrixChallenges.size() > 1) {
            throw AuthManException.protocolError(
                    "Only one Citrix Auth challenge is supported; "
                            + "there were %d Citrix Auth challenges",
                    citrixChallenges.size());
        }

        // Stays null when no Citrix challenge was found, and null is then returned to the caller.
        AuthChallenge2 authChallenge = null;

        if (citrixChallenges.size() == 1) {
            authChallenge = new AuthChallenge2((String) citrixChallenges.get(0),
                    serviceUrl);
        }

        AuthUtils.logDebugFormatted("authChallenge=%s", authChallenge);

        return authChallenge;
    }

    /**
     * Utility method to decide if a HTTP header represents a Citrix auth
     * challenge.
     *
     * @param headerValue
     *            A HTTP header.
     * @return A boolean indication.
     */
    public static boolean isCitrixAuthHeader(final String headerValue) {
        if (headerValue == null) {
            return false;
        }

        // The check is case-sensitive, so "citrixauth" does not match.
        if (!headerValue.startsWith("CitrixAuth")) {
            return false;
        }

        // 10 is the length of "CitrixAuth", so the bare scheme name with no parameters is accepted
        // here.
        if (headerValue.length() == 10) {
            return true;
        }

        // The scheme must end the value or be followed by a space. This rejects longer tokens such
        // as "CitrixAuthX".
        if (headerValue.charAt(10) == ' ') {
            return true;
        }

        return false;
    }

    /**
     * Gets the realm identifying the target server.
     * 
     * @return the realm.
     */
    public String getRealm() {
        return realm;
    }

    /**
     *
     * @return The template for the request token body.
     */
    public String getRequestTokenTemplate() {
        return requestTokenTemplate;
    }

    /**
     * Gets the reason why a specific service requires authentication
     * 
     * @return the reason.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Gets the hint as to the root path.
     * 
     * @return the serviceRootHint.
     */
    public AMUrl getServiceRootHint() {
        return serviceRootHint;
    }

    /**
     * Gets the service URL.
     * 
     * @return the serviceUrl.
     */
    public AMUrl getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @return The location of the authentication service.
     */
    public AMUrl getFirstLocation() {
        // Throws if the list is empty. A parsed challenge always has at least one location,
        // because isValid requires it.
        return (AMUrl) locations.get(0);
    }

    boolean isValid() {
        if (TextUtils.isEmpty(realm)) {
            return false;
        }

        if (!TextUtils.isEmpty(requestTokenTemplate)) {
            return false;
        }

        if (TextUtils.isEmpty(reason)) {
            return false;
        }

        if (locations.size() == 0) {
            return false;
        }

        return true;
    }

    void verify() {
    }

    void parse(final String authChallengeHeader) throws AuthManException {
        if (AuthUtils.isLoggingEnabled(authChallengeHeader)) {
            throw AuthManException.formatError("Auth challenge contains control code");
        }

        // parse demands the trailing space, whereas isCitrixAuthHeader also accepts a bare
        // "CitrixAuth". A header with no parameters is therefore detected but then fails here.
        if (!authChallengeHeader.startsWith("CitrixAuth ")) {
            invalidChallenge(authChallengeHeader);
        }

        // Remove the "CitrixAuth" prefix that identifies a Citrix challenge
        final String authParameters = authChallengeHeader.substring(10);

        try {
            // Each attribute read below is removed from this map, so anything left over afterwards
            // is an unknown attribute.
            final Map attrs = AuthUtils.parseAttributeList(authParameters);

            realm = getAttribute(attrs, "realm");
            requestTokenTemplate = getAttribute(attrs, "reqtokentemplate");

            reason = getAttribute(attrs, "reason");

            // Locations are separated by '|'. For example, "a|b" yields two AMUrl entries, kept in
            // order.
            final String[] locationArray = getAttribute(attrs, "locations")
                    .split("\\|");

            for (final String locations1 : locationArray) {
                locations.add(new AMUrl(locations1));
            }

            // This read is not optional, so the attribute must be present even though it may be
            // empty. An empty value leaves serviceRootHint null.
            final String serviceRootUrlStr = getAttribute(attrs,
                    "serviceroot-hint");
            if (serviceRootUrlStr.length() > 0) {
                serviceRootHint = new AMUrl(serviceRootUrlStr);
            }

            // Leftover attributes make the whole challenge invalid instead of being ignored.
            if (attrs.size() != 0) {
                throw AuthManException
                        .formatError("Auth challenge contained an unexpected attribute");
            }
        } catch (final FormatException e) {
            // Any FormatException raised while parsing is reported as an invalid challenge that
            // includes the full header.
            invalidChallenge(authChallengeHeader);
        }

        if (!isValid()) {
            invalidChallenge(authChallengeHeader);
        }

        // Only the first location is used, through getFirstLocation; any extra locations are only
        // logged.
        if (locations.size() != 1) {
            AuthUtils.logDebug("Multiple token service locations supplied - all but the first will be ignored");
        }
    }

    /**
     * Replaces every '..' in the realm with '.' + realmappend + '.'.
     * 
     * @param realmappend
     */
    public void qualifyRealm(final String realmappend) {
        // A null realm is left unchanged. For example, with realm "a..b" and an argument of "x",
        // the realm becomes "a.x.b".
        String qrealm = realm;
        if (realm != null) {
            qrealm = realm.replace("..", "." + realmappend + ".");

            realm = qrealm;
        }
    }

    /**
     * Reads a required attribute; a missing one throws a format error.
     */
    String getAttribute(final Map attrs, final String name)
            throws AuthManException {
        return readAttribute(attrs, name, false);
    }

    /**
     * Reads and removes an attribute, so that leftover attributes can be
     * detected. A missing attribute is an error unless it is optional.
     */
    String readAttribute(final Map attrs, final String name,
            final boolean optional) throws AuthManException {
        // Values are cast to String, so the map is expected to hold only String values.
        final Object obj = attrs.get(name);

        if (obj == null) {
            if (optional) {
                return "";
            }
            throw AuthManException
                    .formatError("An expected auth challenge attribute was not found");
        }

        final String value = (String) obj;

        // Removing the entry is what allows the leftover-attribute check in parse to work.
        attrs.remove(name);

        return value;
    }

    void setServiceUrl(final AMUrl serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Always throws; callers rely on this to stop parsing.
     */
    void invalidChallenge(final String authParameters) throws AuthManException {
        throw AuthManException.formatError("Invalid challenge: %s",
                authParameters);
    }

    /**
     * Throws if locations is empty, which cannot happen for an object that finished construction.
     */
    @Override
    public String toString() {
        // Only the first location is reported.
        return AuthUtils.formatMessage(
                "service-realm='%s' reason='%s' locations='%s' service-url='%s'",
                realm, reason,
                locations.get(0), serviceUrl);
    }
}
