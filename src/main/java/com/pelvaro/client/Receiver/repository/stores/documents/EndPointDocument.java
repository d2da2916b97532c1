/*
 * Keeps a registry of service endpoints keyed by endpoint identifier and hands out their URLs on
 * request. Callers register endpoints through addEndPoint, which stores an endpoint only when its
 * own identifiers include the key it is filed under. Each single-URL getter checks presence with
 * hasEndPoint before reading, so a missing endpoint yields null rather than an exception. The web
 * UI lookup for a set of values differs, returning an empty set when the endpoint is absent.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EndPointDocument {
    /**
     * Raw map from EndPoint.EPID to EndPoint holding at most one endpoint per identifier; a later
     * add for the same identifier replaces the earlier one.
     */
    private final HashMap endPoints;

    public EndPointDocument() {
        endPoints = new HashMap();
    }

    public void addEndPoint(EndPoint.EPID epid, EndPoint ep) {
        // The endpoint must report this identifier through hasId, so a lookup by EPID never
        // returns an endpoint filed under a type it does not claim; a mismatch is only logged and
        // the endpoint is dropped.
        if (ep.hasId(epid)) {
            endPoints.put(epid, ep);
        } else {
            AppLogger.info("EPDoc", "Invalid EP for type:" + epid + " : " + ep.toString());
        }
    }

    public boolean hasEndPoint(EndPoint.EPID ep) {
        return endPoints.containsKey(ep);
    }

    public URL getCasTicketUrl() {
        // Checking presence first keeps getUrl from being called on a null endpoint; the same
        // guard precedes every single-URL getter below.
        if (hasEndPoint(EndPoint.EPID.CAS_TICKET) == false)
            return null;
        return getEndPoint(EndPoint.EPID.CAS_TICKET).getUrl();
    }

    public EndPoint getEndPoint(EndPoint.EPID ep) {
        return (EndPoint) endPoints.get(ep);
    }

    public URL getIdpClientConfigurationUrl() {
        if (hasEndPoint(EndPoint.EPID.IDP_CLIENT_CONFIGURATION) == false)
            return null;
        return getEndPoint(EndPoint.EPID.IDP_CLIENT_CONFIGURATION).getUrl();
    }

    public URL getResourceListUrl(boolean isGateway) {
        // A gateway caller reads RESOURCE_LIST_AP and never falls back to RESOURCE_LIST, so with
        // isGateway true and only RESOURCE_LIST registered the result is null.
        if (isGateway) {
            if (hasEndPoint(EndPoint.EPID.RESOURCE_LIST_AP) == false)
                return null;
            return getEndPoint(EndPoint.EPID.RESOURCE_LIST_AP).getUrl();
        }

        if (hasEndPoint(EndPoint.EPID.RESOURCE_LIST) == false)
            return null;
        return getEndPoint(EndPoint.EPID.RESOURCE_LIST).getUrl();
    }

    public URL getLogOffSessionUrl() {
        if (hasEndPoint(EndPoint.EPID.LOG_OFF_SESSIONS) == false)
            return null;
        return getEndPoint(EndPoint.EPID.LOG_OFF_SESSIONS).getUrl();
    }

    public URL getSessionListUrl() {
        if (hasEndPoint(EndPoint.EPID.SESSION_LIST) == false)
            return null;
        return getEndPoint(EndPoint.EPID.SESSION_LIST).getUrl();
    }

    public URL getTokenServiceUrl() {
        if (hasEndPoint(EndPoint.EPID.TOKEN_SERVICE) == false)
            return null;
        return getEndPoint(EndPoint.EPID.TOKEN_SERVICE).getUrl();
    }

    public URL getTokenValidationServiceUrl() {
        if (hasEndPoint(EndPoint.EPID.TOKEN_VALIDATION_SERVICE) == false)
            return null;
        return getEndPoint(EndPoint.EPID.TOKEN_VALIDATION_SERVICE).getUrl();
    }

    public URL getTrampolineServiceUrl() {
        if (hasEndPoint(EndPoint.EPID.TRAMPOLINE_SERVICE) == false)
            return null;
        return getEndPoint(EndPoint.EPID.TRAMPOLINE_SERVICE).getUrl();
    }

    public URL getWebUiAuthUrl() {
        if (hasEndPoint(EndPoint.EPID.WEB_UI_AUTH) == false)
            return null;
        return getEndPoint(EndPoint.EPID.WEB_UI_AUTH).getUrl();
    }

    public URL getWebSaasPolicySecureCertUrl() {
        if (hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE_CERT) == false)
            return null;
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE_CERT).getUrl();
    }

    public URL getWebSaasPolicySecureUrl() {
        if (hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE) == false)
            return null;
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY_SECURE).getUrl();
    }

    public URL getWebSaasPolicyUrl() {
        if (hasEndPoint(EndPoint.EPID.WEB_SAAS_POLICY) == false)
            return null;
        return getEndPoint(EndPoint.EPID.WEB_SAAS_POLICY).getUrl();
    }

    public Set getWebUiUrls() {
        EndPoint ep = getEndPoint(EndPoint.EPID.WEB_UI);
        // Absence gives a fresh empty HashSet, so callers can iterate without a null check; when
        // the endpoint exists its capabilities set is returned instead of its URL.
        if (ep == null) {
            return new HashSet();
        }

        return ep.getCapabilities();
    }

    public URL getWebUiUrl() {
        if (hasEndPoint(EndPoint.EPID.WEB_UI) == false)
            return null;
        return getEndPoint(EndPoint.EPID.WEB_UI).getUrl();
    }

    @Override
    public String toString() {
        final String NL = "\n";
        StringBuilder str = new StringBuilder("EndPointDocument{").append(NL);
        // Endpoints are printed in HashMap iteration order, which does not follow the order they
        // were added.
        Set eps = endPoints.keySet();
        Iterator it = eps.iterator();
        while (it.hasNext()) {
            EndPoint.EPID id = (EndPoint.EPID) it.next();
            EndPoint ep = (EndPoint) endPoints.get(id);
            str.append(ep.toString()).append(NL);
        }
        str.append(NL).append('}').append(NL);
        return str.toString();
    }
}
