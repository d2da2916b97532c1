/*
 * Represents one named endpoint from a discovery document: the name mapped to an EPID, its URL,
 * and a set of capability strings. The constructor converts the name once, callers test identity
 * with hasId, and parsers add capabilities afterwards.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EndPoint
{

    public static enum EPID
    {
        // root url
        ENDPOINTS,
        // PNAgent related
        PNA_CONFIG, PNA_DTD, DISCOVERY_DOCUMENT, RESOURCE_LIST, RESOURCE_LIST_AP, SESSION_LIST, DISCONNECT_SESSIONS,
        LOG_OFF_SESSIONS, CREATE_DATA_STORE, RETRIEVE_DATA_STORE, UPDATE_DATA_STORE, STATUS_CAR_DETECTION, GET_CA_ICA_FILE,

        // Mobile receiver
        REGISTER_DEVICE_V1, KEY_MANAGEMENT_V1, STA_TICKET_V1, POLICY_V1, SHAREFILE_TOKEN_V1, WEB_UI,WEB_UI_AUTH,
        TOKEN_SERVICE,TOKEN_VALIDATION_SERVICE, CAS_TICKET, DEVICE_MANAGEMENT,
        APPLICATION_DEREGISTRATION, 
        // WebSaaSPolicy
        WEB_SAAS_POLICY, WEB_SAAS_POLICY_SECURE, WEB_SAAS_POLICY_SECURE_CERT, TRAMPOLINE_SERVICE,
        // IDP Client Configuration
        IDP_CLIENT_CONFIGURATION,
        // Anything else
        UNKOWN;

        /**
         * Matching is exact and case-sensitive, so "ListResources" gives RESOURCE_LIST while
         * "listresources" gives UNKOWN. Any unlisted name gives UNKOWN, and a null argument throws
         * NullPointerException because a switch on a null String does so.
         */
        public static EPID fromString(String val)
        {
            switch (val)
            {
                case "Endpoints":
                    return ENDPOINTS;
                case "PNA.Config":
                    return PNA_CONFIG;
                case "PNA.PNAgentDtd":
                    return PNA_DTD;
                case "DiscoveryDocument":
                    return DISCOVERY_DOCUMENT;
                case "ListResources":
                    return RESOURCE_LIST;
                case "ListResourcesWithAutoProvision":
                    return RESOURCE_LIST_AP;
                case "ListSessions":
                    return SESSION_LIST;
                case "DisconnectSessions":
                    return DISCONNECT_SESSIONS;
                case "LogOffSessions":
                    return LOG_OFF_SESSIONS;
                case "DataStoreCreate":
                    return CREATE_DATA_STORE;
                case "DataStoreRetrieve":
                    return RETRIEVE_DATA_STORE;
                case "DataStoreUpdate":
                    return UPDATE_DATA_STORE;
                case "ClientAssistantReportDetectionStatus":
                    return STATUS_CAR_DETECTION;
                case "ClientAssistantGetIcaFile":
                    return GET_CA_ICA_FILE;
                case "DeviceRegistrationServiceV1":
                    return REGISTER_DEVICE_V1;
                case "KeyManagementServiceV1":
                    return KEY_MANAGEMENT_V1;
                case "STATicketServiceV1":
                    return STA_TICKET_V1;
                case "PolicyServiceV1":
                    return POLICY_V1;
                case "ShareFileTokenServiceV1":
                    return SHAREFILE_TOKEN_V1;
                case "WebUI":
                    return WEB_UI;
                case "WebUIAuthentication":
                    return WEB_UI_AUTH;
                case "TokenService":
                    return TOKEN_SERVICE;              
                case "TokenValidationService":
                    return TOKEN_VALIDATION_SERVICE; 
                case "CasTicket":
                    return CAS_TICKET;
                case "DeviceManagement":
                    return DEVICE_MANAGEMENT;
                case "ApplicationDeregistration":
                    return APPLICATION_DEREGISTRATION;
                case "WebSaaSPolicy":
                    return WEB_SAAS_POLICY;
                case "WebSaaSPolicySecure":
                    return WEB_SAAS_POLICY_SECURE;
                case "WebSaaSPolicySecureCert":
                    return WEB_SAAS_POLICY_SECURE_CERT;
                case "TrampolineService":
                    return TRAMPOLINE_SERVICE;
                case "IdpClientConfiguration":
                    return IDP_CLIENT_CONFIGURATION;
                default:
                    return UNKOWN;
            }
        }
    }


    /**
     * Fixed at construction; an unrecognized name is kept only as UNKOWN, so the original text is
     * not retained.
     */
    private final EPID id;
    private final URL url;
    /**
     * A HashSet, so duplicates across several addCapabilities calls collapse into one entry.
     * toString casts each element to String, so a non-String entry throws ClassCastException
     * there.
     */
    private final HashSet capabilities;

    public EndPoint(String id, URL url)
    {
        this.id = EPID.fromString(id);
        this.url = url;
        capabilities = new HashSet();
    }

    /**
     * Merges into the existing set rather than replacing it; a null argument throws.
     */
    public void addCapabilities(Set list)
    {
        capabilities.addAll(list);
    }

    /**
     * Returns the live set, so changes made by callers change this endpoint.
     */
    public Set getCapabilities()
    {
        return capabilities;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean hasId(EPID value)
    {
        // Compares enum identity, so every endpoint whose name was unrecognized matches UNKOWN.
        return this.id == value;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("EndPoint{\n");
        sb.append("mId=").append(this.id);
        sb.append(", mUrl=").append(this.url);
        // The Capabilities section is left out when the set is empty, and entries print in HashSet
        // order, not insertion order.
        if (!capabilities.isEmpty())
        {
            sb.append("\n").append("Capabilities:\n");
            Iterator i = capabilities.iterator();
            while (i.hasNext())
            {
                sb.append((String) i.next()).append("\n");
            }
        }
        sb.append("\n").append('}').append("\n");
        return sb.toString();
    }
}
