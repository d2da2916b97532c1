/*
 * Validates a connection profile and builds the session protocol stack from fixed channel name
 * tables. launch first checks that an address is present. When SSL is enabled, it also records
 * gateway details in the SessionInfo2 singleton and rejects dotted IPv4 hosts. Only then does it
 * create a SessionStack over "TCP/IP", using the base channels, the 20 additional ChannelInfo
 * entries and a new UIModule.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.UIModule;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.GatewayType;
import com.pelvaro.hdx.client.util.SessionInfo2;

public abstract class SessionLauncher {
    /**
     * These are the base channels that are always passed to the stack, separately from the
     * additional ChannelInfo entries.
     */
    private static final String[] initialChannels = {"RFrame", "Encrypt"};
    private static final String[] thinwireChannels = {"Thinwire3.0"};
    private static final String[] virtualChannels = {"Audio", "CDM", "TWI", "TUI", "CTL", "MRVC", "SENSVC", "MTVC", "Clipboard", "SCard", "Multimedia", "IME", "USB", "EUEM", "FIDO2", "NSAP", "Supportability", "APPP", "ctxdt"};
    /**
     * The length is computed as 1 + 19 = 20 entries. The static block fills it with the thinwire
     * names first and the virtual channel names after them.
     */
    private static final ChannelInfo[] channelInfos = new ChannelInfo[(thinwireChannels.length + virtualChannels.length)];

    static {
        int index = 0;
        for (int i = 0; i < thinwireChannels.length; i++) {
            // The single thinwire entry lands at index 0 and is the only entry built with true.
            channelInfos[index] = new ChannelInfo(thinwireChannels[i], true);
            index++;
        }
        for (int i = 0; i < virtualChannels.length; i++) {
            channelInfos[index] = new ChannelInfo(virtualChannels[i], false);
            index++;
        }
    }

    private static ChannelInfo[] getChannelInfos() {
        return channelInfos;
    }

    /**
     * Validation runs before any stack is built, so a profile with a bad address fails with a
     * NoDetailsStackException without creating a SessionStack.
     */
    public static SessionStack launch(Profile profile, SessionContext uiConnection, AutoReconnector autoReconnect, SessionSettings settings) throws FatalModuleException, ConnectCancelledException, StackException {
        checkAddress(profile, uiConnection);
        return createSessionWithUi(profile, "ICA 3.0", getChannelInfos(), uiConnection, autoReconnect, settings);
    }

    protected static final SessionStack createSession(Profile profile, String stackName, ChannelInfo[] additionalChannels, UserInterface ui, SessionContext uiConnection, AutoReconnector autoReconnect, SessionSettings settings) throws FatalModuleException, ConnectCancelledException, StackException {
        return new SessionStack("TCP/IP", stackName, initialChannels, additionalChannels, ui, profile, uiConnection, autoReconnect, settings);
    }

    protected static SessionStack createSessionWithUi(Profile profile, String stackName, ChannelInfo[] additionalChannels, SessionContext uiConnection, AutoReconnector autoReconnect, SessionSettings settings) throws FatalModuleException, ConnectCancelledException, StackException {
        return createSession(profile, stackName, additionalChannels, new UIModule(), uiConnection, autoReconnect, settings);
    }

    /**
     * A missing or empty Address fails with message id ENG_ADDRESS_NOT_SPECIFIED. SSL checks run
     * only when SSLEnable is true, and an absent value counts as false.
     */
    private static void checkAddress(Profile profile, SessionContext uiConnection) throws NoDetailsStackException {
        String address = profile.getProperty("Address");
        if (address == null || address.length() == 0) {
            throw new NoDetailsStackException((String) null, (Throwable) null, "ENG_ADDRESS_NOT_SPECIFIED");
        } else if (Profile.ProfileValues.getBoolean(profile, "SSLEnable", false)) {
            configureSsl(profile, uiConnection);
        }
    }

    /**
     * Gateway enabled and type are written to the singleton before the IPv4 check. A rejected
     * proxy host therefore still leaves those values set.
     */
    private static void configureSsl(Profile profile, SessionContext uiConnection) throws NoDetailsStackException {
        String addr = profile.getProperty("SSLProxyHost");
        if (addr != null) {
            SessionInfo2.getInstance().setGatewayEnabled(true);
            // A proxy host containing ".nssvc." selects one gateway type, and every other host
            // selects the other.
            if (addr.toLowerCase().contains(".nssvc.")) {
                SessionInfo2.getInstance().setGatewayType(GatewayType.CitrixGatewayService);
            } else {
                SessionInfo2.getInstance().setGatewayType(GatewayType.AppDeliveryController);
            }
            if (ClientUtil.isValidIpv4Address(addr)) {
                throw new NoDetailsStackException((String) null, (Throwable) null, "ENG_SSL_ADDRESS_NOT_FQDN");
            }
        } else if (ClientUtil.isValidIpv4Address(profile.getProperty("Address"))) {
            throw new NoDetailsStackException((String) null, (Throwable) null, "ENG_SSL_ADDRESS_NOT_FQDN");
        }
    }
}
