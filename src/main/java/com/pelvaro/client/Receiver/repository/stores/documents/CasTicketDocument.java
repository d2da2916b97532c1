/*
 * Process-wide singleton holding event hub values (customer id, token, URL, expiry and dsAuth) as
 * instance fields. Values arrive through the single setters or from a table via
 * setEventHubInfo(true, table), and setEventHubInfo() copies four of them into a static Hashtable
 * that getEventHubInfo returns. addEventHubDataToDB writes the current fields through a
 * caller-supplied repository. removeEventHubDataFromDB gets its repository from
 * StoreInjectionFactory.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.repository.storage.ICasTicketRepository;

import java.util.Hashtable;

public class CasTicketDocument {

    @NonNull
    private static final String EVENT_HUB_CUSTOMERID = "EventHubCustomerId";
    @NonNull
    private static final String EVENT_HUB_TOKEN = "EventHubToken";
    @NonNull
    private static final String EVENT_HUB_URL = "EventHubUrl";
    @NonNull
    private static final String EVENT_HUB_EXPIRY = "expiry";
    @NonNull
    private static final String EVENT_HUB_DSAUTH = "dsAuth";

    private static final String TAG = "CasTicket";
    @NonNull
    private static Hashtable mEventHubInfo = new Hashtable();

    @NonNull
    private String mEventHubURL = null;
    @NonNull
    private String mEventHubToken = null;
    @NonNull
    private String mEventHubCustomerId = null;
    @NonNull
    private String mEventHubExpiry = null;
    @NonNull
    private String mEventHubDsAuth = null;

    /**
     * Ensure that there is only one instance of this class
     */
    private CasTicketDocument(){};

    public static CasTicketDocument getInstance(){
        return CasTicketDocument.LazyHolder.INSTANCE;
    }

    public void setEventHubCustomerId(String customerID) {
        mEventHubCustomerId = customerID;
    }

    public void setEventHubURL(String URL) {
        mEventHubURL = URL;
    }

    public void setEventHubToken(String token) {
        mEventHubToken = token;
    }

    public void setEventHubExpiry(String expiry) {
        mEventHubExpiry = expiry;
    }

    public void setEventHubDsAuth(String dsAuth) {
        mEventHubDsAuth = dsAuth;
    }

    /**
     * With updateFromDB true, the table must hold non-null values under all four keys, because
     * each value is read with toString and a missing key throws NullPointerException. dsAuth is
     * not read from the table.
     */
    public void setEventHubInfo(boolean updateFromDB, Hashtable eventHubInfo) {

        if (updateFromDB) {
            setEventHubCustomerId(eventHubInfo.get(EVENT_HUB_CUSTOMERID).toString());
            setEventHubToken(eventHubInfo.get(EVENT_HUB_TOKEN).toString());
            setEventHubURL(eventHubInfo.get(EVENT_HUB_URL).toString());
            setEventHubExpiry(eventHubInfo.get(EVENT_HUB_EXPIRY).toString());
        }
        setEventHubInfo();
    }

    /**
     * Hashtable rejects null values with NullPointerException, so all four fields must be set
     * before this runs.
     */
    public void setEventHubInfo() {
        mEventHubInfo.put(EVENT_HUB_CUSTOMERID, mEventHubCustomerId);
        mEventHubInfo.put(EVENT_HUB_TOKEN, mEventHubToken);
        mEventHubInfo.put(EVENT_HUB_URL, mEventHubURL);
        mEventHubInfo.put(EVENT_HUB_EXPIRY, mEventHubExpiry);
    }

    public String getEventHubCustomerId() {
        return mEventHubCustomerId;
    }

    public String getEventHubURL() {
        return mEventHubURL;
    }

    public String getEventHubToken() {
        return mEventHubToken;
    }

    public String getEventHubExpiry() { return mEventHubExpiry;}

    public String getEventHubDsAuth() { return mEventHubDsAuth;}

    public Hashtable getEventHubInfo() { return mEventHubInfo;}

    /**
     * Clears only four fields. dsAuth and the static table keep their old values, and calling
     * setEventHubInfo() right after a reset would throw on the null fields.
     */
    public void resetEventHubInfo() {
        mEventHubCustomerId = null;
        mEventHubToken = null;
        mEventHubURL = null;
        mEventHubExpiry = null;
    }

    public void removeEventHubDataFromDB(String srid) {
        ICasTicketRepository mCasTicketRepository = StoreInjectionFactory.getCasTicketRepository();
        mCasTicketRepository.removeEventHubData(srid);
    }

    /**
     * Passes the URL, token, expiry and customer id in that order, followed by an empty string,
     * and returns the repository's result.
     */
    public boolean addEventHubDataToDB(String srid, ICasTicketRepository casticketrepositoryinstance) {
        return casticketrepositoryinstance.addEventHubData(srid, mEventHubURL, mEventHubToken, mEventHubExpiry,  mEventHubCustomerId, "");
    }

    /**
     * The JVM initialises this holder class on first access, so the instance is built lazily,
     * exactly once, even under concurrent getInstance calls.
     */
    private static class LazyHolder {
        static final CasTicketDocument INSTANCE = new CasTicketDocument();
    }
}
