/*
 * Serializable holder for a store's address, its discovery address, its parsed service record,
 * where the information came from, and whether the store has a web UI. Both constructors assign
 * every field, so the field initializers only describe intent.
 */
package com.pelvaro.client.deliveryservices.utilities;

import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities.StoreInformationSource;

import java.io.Serializable;
import java.net.URL;

/**
 * Represents the user-facing information of a store
 */
public class StoreInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    public URL storeAddress;
    public URL discoveryAddress;
    public ServiceRecordParser serviceRecord;
    /**
     * Overwritten by both constructors, so it is null whenever src is null.
     */
    public StoreInformationSource source = StoreInformationSource.SourceServiceRecord;

    public boolean hasWebUI = false;

    /**
     * Delegates to the five-argument constructor with hasWebUI false.
     */
    public StoreInformation(URL storeUrl, URL discoveryUrl, ServiceRecordParser srp, StoreInformationSource src) {
        this(storeUrl, discoveryUrl, srp, src, false);
    }
    
    public StoreInformation(URL storeUrl, URL discoveryUrl, ServiceRecordParser srp, StoreInformationSource src, boolean hasWebUI) {
        storeAddress = storeUrl;
        discoveryAddress = discoveryUrl;
        serviceRecord = srp;
        source = src;
        this.hasWebUI = hasWebUI;
    }

}
