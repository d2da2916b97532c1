/*
 * Probes a request URL for a web-interface site and reports store found, none found or an error to
 * the use-case callback. Subclasses supply the fallback URL through getDefaultUrl. Behind a
 * gateway, the probe URL is first derived from the redirect path in the logon response, and a
 * temporary store is saved while probing runs. The probe then follows permanent-move responses for
 * a bounded number of fetches, and the last result decides the outcome.
 */
package app.detect;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.StreamUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;
import http.client.CustomHttpGet;

import java.net.MalformedURLException;
import java.net.URL;

abstract class WebInterfaceDetector extends UseCase {
    /**
     * Passed as the cancellation token of every fetch in executeUseCase.
     */
    private final AmCallback amCallback = new AmCallback();
    /**
     * Temporary store, saved only when the request has a gateway and removed once probing stops.
     */
    private CitrixWiStore store;

    /**
     * An unexpected web-interface response counts as none found rather than an error; any other
     * error type goes to onError with the user input.
     */
    private void handleError(ErrorType errorType, String userInput) {
        if (errorType == ErrorType.ERROR_WI_RESPONSE_UNEXPECTED) {
            notifyNoneFound();
        } else {
            FullResponse result = new FullResponse(errorType, userInput);
            getUseCaseCallback().onError(result);
        }
    }

    private void notifyNoneFound() {
        FullResponse result = new FullResponse(ResponseType.NONE_FOUND, (ConnectionRequest) getRequest());
        getUseCaseCallback().onSuccess(result);
    }

    /**
     * The found store uses the URL the probe resolved to, not the request URL, along with the
     * request's user input and request id.
     */
    private void notifyStoreFound(WebInterfaceInfo wiInfo) {
        FullResponse result = new FullResponse(ResponseType.STORE_FOUND, (ConnectionRequest) getRequest());
        result.setStore(new CitrixWiStore(((ConnectionRequest) getRequest()).getUserInput(), wiInfo.getUrl(), ((ConnectionRequest) getRequest()).getRequestId()));
        getUseCaseCallback().onSuccess(result);
    }

    /**
     * Fallback probe URL, used whenever no gateway-derived URL was built.
     */
    protected abstract URL getDefaultUrl();

    @Override
    protected void executeUseCase() {
        ErrorType amErrorType = null;
        WebInterfaceInfo wiInfo = null;
        AuthServiceClient authServiceClient = ServiceLocator.getDataStore();
        Gateway gateway = ((ConnectionRequest) getRequest()).getGateway();
        IStoreRepository helper = ServiceFactory2.createStoreRepository();
        URL defaultUrl = null;
        // Behind a gateway, start a logon and turn the redirect path in its response into the
        // probe URL.
        if (gateway != null) {
            try {
                String nickname = null;
                store = new CitrixWiStore(((ConnectionRequest) getRequest()).getUserInput(), ((ConnectionRequest) getRequest()).getUrl(), ((ConnectionRequest) getRequest()).getRequestId());
                store.setViaGateway(true);
                store.setGateway(gateway);
                helper.save(((ConnectionRequest) getRequest()).getUserInput(), store);
                store.setNickname(((ConnectionRequest) getRequest()).getRequestId());
                // A null or empty redirect path leaves defaultUrl null, so the fallback URL is
                // used.
                String logonResult = authServiceClient.startLogon(((ConnectionRequest) getRequest()).getRequestId(), false, false).getLegacySetClientResponseBody();
                if (logonResult != null) {
                    nickname = StreamUtils.extractRedirectPath(logonResult);
                }
                if (nickname != null && !nickname.isEmpty()) {
                    String path = UrlUtil.appendPathToUrl(((ConnectionRequest) getRequest()).getUrl(), nickname).toString();
                    // Ensures a trailing slash, e.g. a URL ending in /web becomes /web/.
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    defaultUrl = new URL(path);
                }
            } catch (AuthManException e) {
                AppLogger.info("WIDetector", AppLogger.stackTraceOf(e));
                defaultUrl = null;
            } catch (MalformedURLException e) {
                AppLogger.info("WIDetector", AppLogger.stackTraceOf(e));
                defaultUrl = null;
            }
        }
        if (defaultUrl == null) {
            defaultUrl = getDefaultUrl();
        }
        AMParams.AMAuthFlags flags = new AMParams.AMAuthFlags();
        flags.setRequestId(((ConnectionRequest) getRequest()).getRequestId());
        flags.setCancellationToken(amCallback);

        // 5 redirects max.
        final int MAX_REDIRECTIONS = 5;
        // The counter rises after each fetch and the loop stops once it exceeds 5, so there are at
        // most six fetches: the first plus five moves.
        int numRedirections = 0;
        while (true) {
            CustomHttpGet get = new CustomHttpGet(UrlUtil.toUri(defaultUrl.toString()));
            get.setRedirecting(true);
            HttpUtil.addCommonGetHeaders(get);
            try {
                wiInfo = authServiceClient.fetchWebInterfaceInfo(flags, get);
            } catch (AMException e) {
                AppLogger.info("WIDetector", AppLogger.stackTraceOf(e));
                amErrorType = e.getType();
            }

            numRedirections++;
            // Stop on an error, missing info, any response other than a permanent move, or too
            // many moves; otherwise follow the moved URL.
            if (amErrorType != null || wiInfo == null || wiInfo.getResponseType() != WebInterfaceInfo.ResponseType.URL_MOVED_PERM ||
                    numRedirections > MAX_REDIRECTIONS) {
                // The temporary store is removed before any outcome is reported.
                if (gateway != null) {
                    helper.removeTemporaryStore(store);
                }
                break;
            } else {
                defaultUrl = wiInfo.getUrl();
            }
        }
        // amErrorType is never reset, so an error from the last fetch wins over wiInfo kept from
        // an earlier one.
        if (amErrorType != null) {
            handleError(amErrorType, ((ConnectionRequest) getRequest()).getUserInput());
        } else if (wiInfo == null) {
            notifyNoneFound();
        } else {
            if (wiInfo.getResponseType() == WebInterfaceInfo.ResponseType.FOUND) {
                notifyStoreFound(wiInfo);
            } else {
                // This also covers a permanent move still pending after the redirect limit.
                notifyNoneFound();
            }
        }
    }

    /**
     * Serves as the cancellation token and auth listener for the fetches; it declares nothing
     * beyond its constructor.
     */
    private class AmCallback extends UseCaseCanceller implements AMParams.AMAuthListener {
        private AmCallback() {
            super();
        }
    }
}
