package com.pelvaro.sdk.appcore.model;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.dispatch.IpRangeMatcher;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SplitTunnelRules {

    protected static final Pattern ipv4Pattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    /**
     * The prefix length after the slash is only checked to be one to three digits; matches() still
     * requires the whole string to fit.
     */
    protected static final Pattern ipv4CidrPattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}/(\\d{1,3})");
    private static final Pattern ipv6Pattern = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern ipv6CompressedPattern = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    /**
     * SplitTunnel Mode determined by 'Split Tunnel' property of the Gateway
     */
    public enum SplitTunnelMode {
        OFF, //All traffic not excluded is tunneled.
        ON,  //Only intranet application resources and intranet IPs are tunneled.
        REVERSE; //Only traffic not matching the reverse exclusion, intranet application or intranet IP lists is tunneled.

        public static SplitTunnelMode fromString(String name) {
            // The match is case-sensitive; a null or unknown name gives OFF.
            for (SplitTunnelMode stm : SplitTunnelMode.values()) {
                if (stm.name().equals(name))
                    return stm;
            }
            return OFF;
        }
    }

    private static Logger logger = Logger.getLogger("SplitTunnelRules");

    private SplitTunnelMode splitTunnelMode;

    private List<String> reverseExcludedDomains;
    private List<String> tunnelExcludeIpList;
    private List<String> tunnelExcludeDomains;
    private List<String> internalExcludeDomains;
    private List<String> intranetAppList;
    private List<String> intranetIpList;

    private List<String> backgroundServices;

    private Boolean tunnelModeValid;

    protected List<String> filterIpv4Routes(List<String> routes) {
        List<String> ipV4Routes = null;
        if (routes != null && !routes.isEmpty()) {
            ipV4Routes = new ArrayList<>(routes.size());

            for (String route : routes) {
                if (isIpv4OrCidr(route)) {
                    ipV4Routes.add(route);
                }
            }
            logger.detail("Filtered routes with only IPv4 : " + ipV4Routes);
        }

        return ipV4Routes;
    }

    protected boolean isIpv4OrCidr(String ip) {
        // ip must be non-null, because Pattern.matcher throws on null.
        return ipv4Pattern.matcher(ip).matches() || ipv4CidrPattern.matcher(ip).matches();
    }

    /**
     * Domain names may be configured with a leading * to indicate a wildcard.
     * This method handles them so that full domain names (without *) match.
     */
    private static boolean matchesDomain(String fqdn, String domain) {
        boolean result = false;
        // With domain "*.corp.net", pos is 0 and matchDomain becomes ".corp.net": "mail.corp.net"
        // matches, while "corp.net" matches neither test. With "corp.net", "corp.net" matches by
        // equality and "evilcorp.net" fails, because the leading dot is required. endsWith is
        // case-sensitive, so callers pass fqdn already lowercased.
        int pos = domain.lastIndexOf("*");

        //cannot have wildcard not at start of string - invalid domain
        if (pos > 0) {
            logger.error(domain + " in invalid domain");
        }
        //If there is a wildcard first character, compare domain component after this.
        else {
            String matchDomain = domain.toLowerCase(Locale.ROOT).replace("*", "");
            if (!matchDomain.startsWith(".")) {
                matchDomain = "." + matchDomain;
            }
            result = fqdn.equalsIgnoreCase(domain) || fqdn.endsWith(matchDomain);
        }

        return result;
    }

    // Returns true if ipToCheck is an IPv4 address that falls within any IPv4 range in the list.
    private boolean isIpInAnyRange(List<String> testRanges, String ipToCheck, boolean excludeRangeRootAddress) {
        // A host that is not IPv4 returns false at once, and non-IPv4 entries in the list are
        // skipped. Every caller shown passes false for excludeRangeRootAddress.
        if (isIpv4OrCidr(ipToCheck)) {
            for (String iptext : testRanges) {
                if (isIpv4OrCidr(iptext)) {
                    // A new matcher is built for each entry on each call, with inclusive range
                    // ends.
                    IpRangeMatcher matcher = new IpRangeMatcher(iptext, excludeRangeRootAddress);
                    matcher.setInclusive(true);
                    if (matcher.getRange().contains(ipToCheck)) {
                        logger.info(ipToCheck + "is in range");
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Reads the split tunnel settings from the given tunnel configuration.
	 */
    public SplitTunnelRules(TunnelConfiguration configuration) {
        // Only IPv4 entries of the exclude IP list are kept. A missing mode falls back to OFF and
        // is logged below.
        if (configuration != null) {
            intranetIpList = configuration.getNsIntranetIpList();
            tunnelExcludeIpList = filterIpv4Routes(configuration.getTunnelExcludeIpList());
            reverseExcludedDomains = configuration.getXmsReverseExcludedDomainList();
            tunnelExcludeDomains = configuration.getTunnelExcludeDomainList();
            intranetAppList = configuration.getNsIntranetAppList();
            backgroundServices = configuration.getXmsBackgroundServices();
            internalExcludeDomains = configuration.getInternalTunnelExcludeDomainList();
            splitTunnelMode = configuration.getNsSplitTunnelMode() == null ? SplitTunnelMode.OFF : configuration.getNsSplitTunnelMode();
            tunnelModeValid = true;
            if (configuration.getNsSplitTunnelMode() == null) {
                logger.warning("Invalid tunnel mode received from TunnelConfig. SplitTunnel mode is off");
            }
        } else {
            tunnelModeValid = true;
            // With no configuration, every list stays null under ON mode, so
            // shouldTunnelSplitTunnelOn returns false and no host is tunneled.
            splitTunnelMode = SplitTunnelMode.ON;
        }
    }

	private boolean shouldTunnelOff(String host) {
		// In OFF mode, any host that survives the exclusions in shouldTunnel is tunneled.
		return true;
	}

    private boolean shouldTunnelSplitTunnelOn(String host) {
        logger.debug1("check shouldTunnelSplitTunnelOn for + " + host);
        // Tunnels only a host that matches an intranet app domain, or an IPv4 address inside an
        // intranet IP range; anything else returns false.
        String hostLowerCase = host.toLowerCase(Locale.ROOT);

        if (intranetAppList != null) {
            for (String hostUrl : intranetAppList) {
                if (hostUrl != null) {
                    logger.debug1("check " + hostLowerCase + " match " + hostUrl);
                    if (matchesDomain(hostLowerCase, hostUrl)) {
                        logger.debug1(hostLowerCase + " matches to " + hostUrl + ", tunnel on");
                        return true;
                    }
                }
            }
        }

        if (intranetIpList != null && !intranetIpList.isEmpty()) {
            if (isIpv4OrCidr(hostLowerCase) && isIpInAnyRange(intranetIpList, hostLowerCase, false)) {
                return true;
            }
        }

        logger.debug1(hostLowerCase + " dose not match, tunnel off");
        return false;
    }

    private boolean shouldTunnelSplitTunnelReverse(String host) {
        logger.debug1("check shouldTunnelSplitTunnelReverse for + " + host);
        // Returns the opposite of ON for intranet apps and IPs, and also refuses hosts in
        // reverseExcludedDomains; any other host is tunneled.
        String hostLowerCase = host.toLowerCase(Locale.ROOT);

        // Only hosts containing a dot are checked against this list. Entries match exactly or as a
        // ".suffix" without wildcard handling, so entry "corp.net" excludes "a.corp.net" but not
        // "acorp.net".
        if (reverseExcludedDomains != null && hostLowerCase.contains(".")) {
            for (String reverseExcluded : reverseExcludedDomains) {
                if (reverseExcluded != null) {
                    reverseExcluded = reverseExcluded.toLowerCase(Locale.ROOT);
                    if ((hostLowerCase.equals(reverseExcluded) || hostLowerCase.endsWith("." + reverseExcluded))) {
                        return false;
                    }
                }
            }
        }

        if (intranetAppList != null) {
            for (String hostUrl : intranetAppList) {
                if (hostUrl != null) {
                    logger.debug1("check " + hostLowerCase + " match " + hostUrl);
                    if (matchesDomain(hostLowerCase, hostUrl)) {
                        logger.debug1(hostLowerCase + " matches to " + hostUrl + ", tunnel off");
                        return false;
                    }
                }
            }
        }

        if (intranetIpList != null && !intranetIpList.isEmpty()) {
            if (isIpv4OrCidr(hostLowerCase) && isIpInAnyRange(intranetIpList, hostLowerCase, false)) {
                return false;
            }
        }

        logger.debug1(hostLowerCase + " dose not match, tunnel on");
        return true;
    }

    /**
     * Implements logic to detect if an app connection attempt should be tunneled.
     *
     * @param host either a fqdn or IP address
     * @return true - host connection should be tunneled. false - host connection should not be tunneled.
     */
    public boolean shouldTunnel(String host) {
        logger.enter("shouldTunnel", host);
        boolean isValid;
        // The constructor sets tunnelModeValid to true on both of its paths.
        if (!tunnelModeValid) {
            logger.error("Invalid tunnel mode received from Secure Hub. No traffic will be tunneled.");
            isValid = false;
        } else if (TextUtils.isEmpty(host)) {
            logger.warning("Internal error - invalid host");
            isValid = false;
        } else {
            String lowerCaseHost = host.toLowerCase(Locale.ROOT);
            //The host or domain is in the exclude list
            if (tunnelExcludeIpList != null && !tunnelExcludeIpList.isEmpty()) {
                if (lowerCaseHost != null && isIpv4OrCidr(lowerCaseHost) && isIpInAnyRange(tunnelExcludeIpList, lowerCaseHost, false)) {
                    logger.exit("shouldTunnel: IP for " + lowerCaseHost + " in default exclusion list", false);
                    return false;
                }
            }
            if (lowerCaseHost.equalsIgnoreCase("127.0.0.1/8") ){
                logger.exit("shouldTunnel: Host " + lowerCaseHost + " is in localhost domain", false);
                return false;
            }
            if (tunnelExcludeDomains != null && !tunnelExcludeDomains.isEmpty()) {
                for (String excludeDomain : tunnelExcludeDomains) {
                    if (excludeDomain != null && matchesDomain(lowerCaseHost, excludeDomain)) {
                        logger.exit("shouldTunnel: Host " + lowerCaseHost + " is in TunnelExcludeDomainList", false);
                        return false;
                    }
                }
            }

            if (internalExcludeDomains != null && !internalExcludeDomains.isEmpty()) {
                for (String excludeInternal : internalExcludeDomains) {
                    if (excludeInternal != null && matchesDomain(lowerCaseHost, excludeInternal)) {
                        logger.exit("shouldTunnel: Host " + lowerCaseHost + " is in internal exclusion list", false);
                        return false;
                    }
                }
            }

            if (backgroundServices != null && !backgroundServices.isEmpty()) {
                for (String background : backgroundServices) {
                    // Background services are matched by exact name, ignoring case, with no
                    // wildcard or subdomain rule.
                    if (background != null && lowerCaseHost.equalsIgnoreCase(background)) {
                        logger.exit("shouldTunnel: Host " + lowerCaseHost + " is in background services exclusion list", false);
                        return false;
                    }
                }
            }
            isValid = true;
            // The constructor always sets a mode, so this switch does not see null and each of its
            // three cases is covered.
            switch (splitTunnelMode) {
                case OFF:
                    isValid = shouldTunnelOff(lowerCaseHost);
                    break;
                case REVERSE:
                    isValid = shouldTunnelSplitTunnelReverse(lowerCaseHost);
                    break;
                case ON:
                    isValid = shouldTunnelSplitTunnelOn(lowerCaseHost);
                    break;
            }
        }

        // This exit log is reached only for the invalid-host path and mode decisions; the
        // exclusion paths log their own exit and return early.
        logger.exit("shouldTunnel: Using split tunnel mode - " + splitTunnelMode, isValid);
        return isValid;
    }

    @Override
    public String toString() {
        // Internal exclusion domains and background services are not included in this dump.
        return " \n *** SplitTunnel Configuration: *** \n" +
                " NetScaler Intranet Application resource list: " + intranetAppList + " \n" +
                " NetScaler Intranet IP list: " + intranetIpList + " \n" +
                " NetScaler Split Tunnel Mode: " + splitTunnelMode + " \n" +
                " XMS TUNNEL_EXCLUDE_DOMAINS list: " + tunnelExcludeDomains + " \n" +
                " XMS Reverse Exclusion list: " + reverseExcludedDomains + " \n" +
                " MDX TUNNEL_EXCLUDE_DEFAULTS list: " + tunnelExcludeIpList;
    }

}
