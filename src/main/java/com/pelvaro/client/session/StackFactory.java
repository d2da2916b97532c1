package com.pelvaro.client.session;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.UIModule;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.util.LocalizableException;

/**
 * ICA Software Stack Factory.
 * <BR/>A factory to create ICA stacks.
 */
public class StackFactory {
	/**
	 * Protocol driver names given to every stack in this order.
	 */
	private static final String[] STANDARD_PROTOCOL_DRIVERS =
		{ "RFrame", "Encrypt" };

	// Hardcode the virtual-driver list, including advertised version numbers.
	private static final String[] STANDARD_VIRTUAL_DRIVERS_ESSENTIAL = {
		"Thinwire3.0"
	};

	private static final String[] STANDARD_VIRTUAL_DRIVERS = {
		"Audio",
		"CDM",
		"TWI",
		"TUI",
		"CTL",
		"MRVC",
		"SENSVC",
		"MTVC",
		"Clipboard",
		"SCard",
		"Multimedia",
		"IME"
	};

	/**
	 * Essential drivers come first and are flagged true; the rest follow flagged false. With 1
	 * plus 12 names the array holds 13 IDs.
	 */
	private static final DriverID[] STANDARD_VIRTUAL_DRIVER_IDS = new DriverID[STANDARD_VIRTUAL_DRIVERS_ESSENTIAL.length + STANDARD_VIRTUAL_DRIVERS.length];

	static {
		int i = 0;
		int k = 0;
		for (k = 0; k < STANDARD_VIRTUAL_DRIVERS_ESSENTIAL.length; k++) {
			STANDARD_VIRTUAL_DRIVER_IDS[i] = new DriverID(STANDARD_VIRTUAL_DRIVERS_ESSENTIAL[k], true);
			i++;
		}

		for (k = 0; k < STANDARD_VIRTUAL_DRIVERS.length; k++) {
			STANDARD_VIRTUAL_DRIVER_IDS[i] = new DriverID(STANDARD_VIRTUAL_DRIVERS[k], false);
			i++;
		}
	}

    /**
	 * Protected constructor. This is just used to lock-out creation.
	 */
	protected StackFactory() {
	}

    /**
     * Create and return a new standard ICA software stack.
     * This provides the default behaviour of the factory, without
     * requiring an explicit driver selection.
     */
	public static ICAStack makeStack(
	    ReadableICAProfile profile,
	    Display display,
	    AutoReconnector reconnector
	)
	    throws LocalizableException, ConnectCancelledException
	{
	    // Check what we can about the operation parameters.
	    validateParameters(profile, display);

	    // Work out which virtual drivers to create.
	    DriverID[] vdIDs = getVirtualDrivers();
	    // The winstation driver name is fixed for every stack built here.
	    return makeStackInternal(profile, "ICA 3.0", vdIDs, display, reconnector);
	}

	/**
	 * Validate various parameters of the operation before
	 * creating the stack.
	 */
	private static void validateParameters(ReadableICAProfile profile, Display display) throws StackException
        {
            // First check that we have a valid address.
            String destAddress = profile.getProperty("Address");
            // An empty Address is rejected as if it were missing.
            if (destAddress == null || destAddress.length() == 0)
            {
                StackException e = new NoDetailsStackException(null, null, "ENG_ADDRESS_NOT_SPECIFIED");
                throw e;
            }

            boolean sslEnabled = ReadableICAProfile.Property.getBoolean(profile, "SSLEnable", false);
            if(sslEnabled) {
                validateSSLParameters(profile, display);
            }
        }

    /**
     * Check that the parameters are ok to use SSL.
     * This method will throw an exception if the parameters will
     * not support an SSL connection.
     */
    private static void validateSSLParameters(ReadableICAProfile profile, Display display) throws StackException {
        String proxyHost = profile.getProperty("SSLProxyHost");
        // When an SSL proxy is set, the proxy name is checked instead of Address, since the proxy
        // is what gets checked for a dotted quad.
        if(proxyHost != null) {
            if(Util.isDottedQuad(proxyHost)) {
                StackException e = new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
                throw e;
            }
        }

        // a proxy hasn't been specified, so check that the address is not a dotted quad.
        else {
            String destAddress = profile.getProperty("Address");
            // Address is known non-null and non-empty here because validateParameters checked it
            // first.
            if(Util.isDottedQuad(destAddress)) {
                StackException e = new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
                throw e;
            }
        }
    }


	/**
	 * Create a standard ICA stack with the default user interface.
     *
     * @param wdName the name of the winstation driver.
     * @param vdIDs the virtual drivers to load
	 */
	protected static ICAStack makeStackInternal(
		ReadableICAProfile profile,
		String wdName,
		DriverID[] vdIDs,
		Display display,
                AutoReconnector reconnector
        ) throws LocalizableException, ConnectCancelledException {

                // Create the default UI.
		UIModule ui = new UIModule();

		// Hand off to internal method.
		return makeStackInternal(profile, wdName, vdIDs, ui, display, reconnector);
	}

	/**
	 * Create a standard ICA stack.
         *
         * @param wdName the name of the winstation driver.
         * @param vdIDs the virtual drivers to load
         * @param ui the user interface
	 */
	final protected static ICAStack makeStackInternal(
		ReadableICAProfile profile,
		String wdName,
		DriverID[] vdIDs,
		UserInterface ui,
		Display display,
                AutoReconnector reconnector
        )
	    throws LocalizableException, ConnectCancelledException
        {
		// The transport driver is always TCP/IP.
		String tdName = "TCP/IP";
		String[] pdNames = STANDARD_PROTOCOL_DRIVERS;

		ICAStack result = new ICAStack(tdName, wdName, pdNames, vdIDs, ui, profile, display, reconnector);

		// Return the result to the caller.
		return result;
	}

	/**
	 * Return all of the standard virtual drivers.
	 */
        private static DriverID[] getVirtualDrivers() throws StackException {
		// Returns the shared static array itself, so a caller that writes to it changes the driver
		// list for every stack made later.
		return STANDARD_VIRTUAL_DRIVER_IDS;
	}
}
