package storeinfo;

/**
 * What the settings show of a store: its name and the line under it.
 */
public class StoreDescriptor {
    private String storeName;
    private String storeDetails;

    public StoreDescriptor(String storeName, String storeDetails) {
        this.storeName = storeName;
        this.storeDetails = storeDetails;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreDetails() {
        return storeDetails;
    }

    public void setDisplayName(String displayName) {
        storeName = displayName != null ? displayName : "";
    }

    public void setSessionId(String sessionId) {
        storeDetails = sessionId;
    }
}
