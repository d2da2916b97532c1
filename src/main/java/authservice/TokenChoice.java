package authservice;

/**
 * One of the possible choices of location and protocol to use for requesting a
 * token.
 *
 */
public class TokenChoice {

    /** The protocol to use to request a token from the location. */
    public final String protocol;

    /** The location to contact to request a token. */
    public final String location;

    /**
     * Constructor.
     *
     * @param protocol
     *            The protocol to use.
     * @param location
     *            The location to use.
     */
    public TokenChoice(final String protocol, final String location) {
        // Values are stored as given, without validation.
        this.protocol = protocol;
        // XPath string results are empty rather than null when the element is missing.
        this.location = location;
    }
}
