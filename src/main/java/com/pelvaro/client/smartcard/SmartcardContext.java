/*
 * Holds one session's smart-card state: whether a card is in use, the host common name, the
 * hosting activity, a certificate selector and a vendor support object. initializeScContext must
 * run first. Only when bUsingSc is true does it fill the other fields and register the status
 * callback. The cache and callback methods check m_bUsingSmartcard, so with false they do nothing.
 * The getters then return null, or the values from an earlier initialisation with true.
 */
package com.pelvaro.client.smartcard;

import android.app.Activity;

import com.pelvaro.client.smartcard.ui.SmartcardCertificateSelector;
import com.pelvaro.client.smartcard.vendor.BAIFacadeSmartCardSupport;
import com.pelvaro.client.smartcard.vendor.BAISmartCardSupport;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;

public class SmartcardContext {

    private boolean m_bUsingSmartcard;
    private String m_hostCommonName;
    private Activity m_hostingActivity;
    private SmartcardCertificateSelector m_certificateSelector;
    private ISmartCardVendor m_scVendorContext;

    public enum SCVendor {
        SCVendor_null,
        SCVendor_BAI,
        SCVendor_BAIFacade,
    }

    /**
     * Any value other than SCVendor_BAIFacade, SCVendor_null included, yields BAISmartCardSupport.
     */
    private ISmartCardVendor createVendor(final SCVendor vendorType) {
        ISmartCardVendor vendor;
        if (vendorType == SCVendor.SCVendor_BAIFacade) {
            vendor = new BAIFacadeSmartCardSupport();
        }
        else {
            vendor = new BAISmartCardSupport();
        }

        return vendor;
    }

    public void initializeScContext(final boolean bUsingSc, final SCVendor vendor,
            final String hostCommonName, final Activity hostingActivity,
            final ISmartCardVendor.SmartCardStatusChangeCallback callback) {

        this.m_bUsingSmartcard = bUsingSc;
        if (m_bUsingSmartcard) {
            m_hostingActivity = hostingActivity;
            m_hostCommonName = hostCommonName;
            m_certificateSelector = new SmartcardCertificateSelector();
            m_scVendorContext = createVendor(vendor);
            m_scVendorContext.registerSCStatusChangeCallback(callback);
        }
    }

    public boolean isUsingSmartcard() {

        return this.m_bUsingSmartcard;
    }

    public ISmartCardVendor getVendorContext() {

        return this.m_scVendorContext;
    }

    public Activity getHostingActivity() {

        return this.m_hostingActivity;
    }

    public ClientCertificateSelector getCertificateSelector() {

        return this.m_certificateSelector;
    }

    public String getHostCommonName() {

        return this.m_hostCommonName;
    }

    /**
     * Clears the cached PIN and certificate data first, then drops the status callback by
     * registering null.
     */
    public void clearScCachedDataAndUnregisterCallback() {
        clearScCachedData();
        if (m_bUsingSmartcard) {
            m_scVendorContext.registerSCStatusChangeCallback(null);
        }
    }

    public void clearScCachedData() {

        if (m_bUsingSmartcard) {
            this.m_certificateSelector.clearCachedData();
        }
    }

    public void cachePINAndCertificateData() {
        if (m_bUsingSmartcard) {
            this.m_certificateSelector.cachePINAndCertificateData();
        }
    }
}
