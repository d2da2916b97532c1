/*
 * Process-wide singleton holding event hub settings: URL, token, customer id, expiry and an extra
 * value. load copies the four main values from a table on a fresh login, then store mirrors them
 * into a static Hashtable. save hands the same values to a SessionEntryStorage, keyed by login
 * name.
 */
package app.cache;

import app.factory.ServiceFactory2;

import com.pelvaro.client.Receiver.repository.storage.SessionEntryStorage;

import java.util.Hashtable;

public class EventHubSettings {

    private String eventHubUrl = null;
    private String eventHubToken = null;
    private String eventHubCustomerId = null;
    private String expiry = null;
    private String extra = null;

    private static Hashtable  settingsTable = new Hashtable();

    private EventHubSettings() {
    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, so the instance is
     * created lazily and only once.
     */
    private static abstract class SingletonHolder
    {
        private static final EventHubSettings INSTANCE = new EventHubSettings();
    }

    public static EventHubSettings getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public boolean save(String loginName, SessionEntryStorage storage) {
        // The extra value is not passed along; an empty string fills the last slot.
        return storage.saveEntry( loginName , this.eventHubUrl, this.eventHubToken, this.expiry, this.eventHubCustomerId, "" );

    }

    public  String getCustomerId()
    {
        return eventHubCustomerId;
    }

    public String getToken() {
        return eventHubToken;
    }

    public String getUrl() {
        return eventHubUrl;
    }

    public void log(String loginName)
    {
        ServiceFactory2.createStorageRepository().countEntries(loginName);
    }

    /**
     * Only the four main values are reset; extra keeps its value.
     */
    public void clear() { // Clear All Settings
        this.eventHubCustomerId = null;
        this.eventHubToken= null;
        this.eventHubUrl = null;
        this.expiry = null;
    }
    public void setCustomerId(String custId)
    {
        this.eventHubCustomerId = custId;

    }

    public void setToken(String token)
    {
        this.eventHubToken = token;

    }

    public void setUrl(String url) {
       this.eventHubUrl = url;

    }

    public void setExtra(String eventHubExtra)
    {
        this.extra = eventHubExtra;
    }

    public void setExpiry(String expiry)
    {
        this.expiry = expiry;
    }

   public void store()
    {
        // Hashtable rejects null values, so calling store while any of these four is null, for
        // example right after clear, throws NullPointerException.
        settingsTable.put("EventHubCustomerId",this.eventHubCustomerId);
        settingsTable.put("EventHubToken",this.eventHubToken);
        settingsTable.put("EventHubUrl",this.eventHubUrl);
        settingsTable.put("expiry",this.expiry);
    }

    public void load(boolean freshLogin, Hashtable keysToModify)
    {
        if (freshLogin)
        {
            // Each key must be present, since a missing one makes get return null and toString
            // throw; setters that ran before the failure stay applied.
            setCustomerId( keysToModify.get("EventHubCustomerId").toString());
            setToken(keysToModify.get("EventHubToken").toString());
            setUrl(keysToModify.get("EventHubUrl").toString());
            setExpiry(keysToModify.get("expiry").toString());
        }
        // Runs on every load, so without a fresh login the current values are simply copied into
        // the table again.
        store();

    }
}
