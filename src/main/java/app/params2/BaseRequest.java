/*
 * Holds a use-case request's user input, target store and owning use case, plus the mutable
 * enabled flag and session key. ResourceStoreRequest, SessionRequest and SimpleRequest build on
 * it. The static getStoreName lets same-package code read storeName, which has no instance getter.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class BaseRequest implements UseCase.UseCaseRequest {

    /**
     * Defaults to true, and only setEnabled changes it.
     */
    private boolean enabled = true;
    private String sessionKey;
    private boolean autoSelect;
    private Store store;
    private final String userInput;
    private final UseCase usecase;
    /**
     * Set only by the four-argument constructor; the other constructors leave it null.
     */
    private String storeName = null;

    public BaseRequest(UseCase usecase, String input, Store store) {
        this.store = store;
        this.userInput = input;
        this.usecase = usecase;
        this.autoSelect = false;
    }

    /**
     * Leaves autoSelect at its default of false and keeps storeName, which ResourceStoreRequest
     * later copies through getStoreName.
     */
    public BaseRequest(UseCase usecase, String input, Store store, String storeName) {
        this.store = store;
        this.userInput = input;
        this.usecase = usecase;
        this.storeName = storeName;
    }

    public BaseRequest(UseCase usecase, String lastInput, Store lastStore, boolean autoSwitchToBestStore) {
        this.store = lastStore;
        this.userInput = lastInput;
        this.usecase = usecase;
        this.autoSelect = autoSwitchToBestStore;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public Store getStore() {
        return this.store;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public UseCase getUsecase() {
        return this.usecase;
    }

    public String getUserInput() {
        return this.userInput;
    }

    /**
     * Static and package-private, so a subclass copy constructor can read another request's
     * storeName, as ResourceStoreRequest(BaseRequest) does.
     */
    static String getStoreName(BaseRequest baseRequest) {
        return baseRequest.storeName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Request{");

        builder.append("Usecase=");
        // Prints the use case's runtime class, so a null usecase makes toString throw
        // NullPointerException.
        builder.append(getUsecase().getClass());
        builder.append(", ");

        builder.append("mUserInput='");
        builder.append(this.userInput);
        builder.append('\'');

        // The store is optional in the output; a null store just leaves out the mStore part.
        if (getStore() != null) {
            builder.append(", mStore=");
            builder.append(getStore().toString());
        }
        builder.append('}');
        return builder.toString();
    }
}
