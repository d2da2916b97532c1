package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.NTLMAuthHandler;

import java.util.Map;

/**
 * NTLM proxy authentication: a connection-oriented exchange run by the platform's NTLM sequence
 * (NTLMAuthHandler); credentials are asked for only after the first answer was sent.
 */
public class NtlmScheme extends AuthScheme2 {
    private final NTLMAuthHandler handler = new NTLMAuthHandler();

    public static boolean isSupported() {
        return NTLMAuthHandler.supportsNTLM();
    }

    @Override
    public boolean isCredentialRequired() {
        return handler.wantsCredentials();
    }

    @Override
    public boolean isConnectionOriented() {
        return handler.keepAlive();
    }

    @Override
    public void setCredentials(String pool, Credentials credentials) {
        handler.setCredentials(pool, credentials);
    }

    @Override
    public void parseChallenge(Map challenges) {
        handler.init(challenges);
    }

    @Override
    public String getCredentials() {
        return handler.getResponse();
    }
}
