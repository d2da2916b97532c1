package com.pelvaro.client.Receiver.util;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Finds the store of an e-mail domain through its "_citrixreceiver._tcp" SRV records.
 */
public final class DNSUtils {
    private static final String DNS_LOOKUP_PREFIX = "_citrixreceiver._tcp.";

    private DNSUtils() {
    }

    /**
     * The https address of the record with the lowest priority value and, among those, the
     * highest weight; null when the domain has none.
     */
    public static String getAddressFromDomain(String domain) throws TextParseException {
        Record[] records = new Lookup(DNS_LOOKUP_PREFIX + domain, Type.SRV).run();
        if (records == null) {
            return null;
        }
        SRVRecord best = null;
        for (Record record : records) {
            if (record instanceof SRVRecord) {
                SRVRecord srv = (SRVRecord) record;
                if (best == null || srv.getPriority() < best.getPriority()
                        || (srv.getPriority() == best.getPriority() && srv.getWeight() > best.getWeight())) {
                    best = srv;
                }
            }
        }
        if (best == null) {
            return null;
        }
        String host = best.getTarget().toString(true);
        int port = best.getPort() == 0 ? 443 : best.getPort();
        return "https://" + host + (port == 443 ? "" : ":" + port);
    }
}
