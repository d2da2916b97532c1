/*
 * Host-relative path strings held as constants; each begins with a slash, the form
 * constructUrlFromHostRelativePath appends directly after scheme, host and port.
 */
package com.pelvaro.auth.impl;

public class AgeeUrl {
    public static final String Logon = "/cgi/login";
    public static final String TransferSession = "/cgi/tlogin";
    public static final String ChallengeResponse = "/cgi/dlge";
    public static final String SetClient = "/cgi/setclient";
    public static final String PostAuthEpa = "/vpns/postepa.html";
    public static final String PostAuthEpaSkip = "/epaskip";
    public static final String Index = "/vpn/index.html";
    public static final String CvpnLogout = "/cgi/logout";
    public static final String Discover = "/AGServices/discover";
    /**
     * Unlike the others, this path ends with a slash, so a further segment can be appended without
     * adding one.
     */
    public static final String PreAuthEpa = "/epa/";
    public static final String WebInterfaceLogout = "/logout.aspx";
    public static final String ClientChoices = "/vpns/choices.html";
}
