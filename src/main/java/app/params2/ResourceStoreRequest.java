/*
 * BaseRequest extended with a Resource and credential fields: password, user name, domain and a
 * remembered flag. All of these start as null or false and are filled in by setters after
 * construction.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ResourceStoreRequest extends BaseRequest {

    private Resource resource= null;
    private String password= null;
    private String userName= null;
    private String domain= null;
    private boolean remembered = false;

    /**
     * Copies the use case, input, store and storeName from another request. The enabled flag,
     * sessionKey and autoSelect are not copied, so the new request starts enabled, with no session
     * key and with autoSelect false.
     */
    public ResourceStoreRequest(BaseRequest request) {
        // Uses getStoreName because storeName has no instance getter.
        this(request.getUsecase(), request.getUserInput(), request.getStore(), BaseRequest.getStoreName(request));
    }

    public ResourceStoreRequest(UseCase usecase, String userInput, Store store, String storeName) {
        super(usecase, userInput, store, storeName);
    }

    public Resource getResource() {
        return resource;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRemembered() {
        return remembered;
    }

    public String getDomain() {
        return domain;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setPassword(String mPassword) {
        this.password = mPassword;
    }

    public void setUserName(String username) {
        this.userName = username;
    }

    public void setRemembered(boolean remembered) {
        this.remembered = remembered;
    }

    public void setDomain(String mDomain) {
        this.domain = mDomain;
    }

}
