/*
 * Describes one connection attempt: the URL, user input, secure flag, gateway, a queue of use
 * cases and a request id, all final once built. It can be built from a FullResponse, reusing that
 * response's input, use-case queue and gateway.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.net.URL;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class ConnectionRequest implements UseCase.UseCaseRequest {

    private final URL url;
    private final String userInput;
    private final Gateway gateway;
    /**
     * A raw Queue, while two constructors take Queue<UseCase>; the FullResponse constructor passes
     * FullResponse's raw queue through unchecked.
     */
    private final Queue usecases;
    private final boolean secure;
    private final String requestId;

    public ConnectionRequest(URL url, FullResponse fullResponse, boolean secure, String requestId) {
        this(url, fullResponse.getUserInput(), secure, fullResponse.getUsecases(), fullResponse.getGateway(), requestId);
    }

    public ConnectionRequest(URL url, String userInput, boolean secure, Queue<UseCase> usecases, Gateway gateway) {
        this.url = url;
        this.userInput = userInput;
        this.secure = secure;
        this.usecases = usecases;
        this.gateway = gateway;

        // A fresh random UUID upper-cased with the English locale: 36 characters of upper-case hex
        // digits and dashes. Every request built through this constructor therefore gets its own
        // id.
        requestId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Keeps whatever id the caller passes, unlike the constructor above, which generates one.
     */
    public ConnectionRequest(URL url, String userInput, boolean secure, Queue<UseCase> usecases, Gateway gateway, String requestId) {
        this.url = url;
        this.userInput = userInput;
        this.usecases = usecases;
        this.gateway = gateway;
        this.secure = secure;
        this.requestId = requestId;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public Queue getUsecases() {
        return this.usecases;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public String getRequestId() {
        return requestId;
    }

    public URL getUrl() {
        return url;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        return "DParamsRequest{" +
                "mUrl=" + url +
                ", mUserInput='" + userInput + '\'' +
                '}';
    }
}
