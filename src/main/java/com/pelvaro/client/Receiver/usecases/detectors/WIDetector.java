/*
 * Detects a legacy web interface site for the request URL and reports the outcome through the use
 * case callback. executeUseCase first picks a starting URL: with a gateway it uses the redirect in
 * the gateway's set-client response, and otherwise the subclass's getWIPathURL. It then asks the
 * auth manager to probe that URL, following permanent moves a bounded number of times. The result
 * maps to one callback: STORE_FOUND with a new server, NONE_FOUND, or an error. A temporary
 * gateway detection store is registered before probing and removed after the loop.
 */
package com.pelvaro.client.Receiver.usecases.detectors;

import android.support.annotation.NonNull;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.HtmlParserUtil;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;

abstract class WIDetector extends UseCase<DetectionParams.Request, DetectionParams.Response> {
  /**
   * Passed in requestParams, so every probe in the redirect loop uses this same canceller.
   */
  private final WICanceller mCanceller = new WICanceller();
  /**
   * Set only when a gateway is present; it is the temporary detection store that is removed after
   * probing.
   */
  private CitrixWIServer mStoreFront;

  @Override
  protected void executeUseCase() {

    URL WIUrl = null;

    IAuthManager am = InjectionFactory.getAuthManager();

    String url = null;

    Gateway gateway = getRequest().getGateway();
    IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
    if (gateway != null) {

      try {
        //the gateway store is registered as a detection store while its auth data is fetched
        mStoreFront = new CitrixWIServer(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getStoreIdToUseForDetection());
        mStoreFront.setViaGateway(true);
        mStoreFront.setDefaultGateway(gateway);

        storeRepository.addDetectionStore(getRequest().getUserInput(), mStoreFront);
        mStoreFront.setStoreId(getRequest().getStoreIdToUseForDetection());

        // An AuthManException here is caught below and only printed, so detection falls back to
        // getWIPathURL instead of failing.
        String setClientResp = am.getGatewayAuthDataForStore(getRequest().getStoreIdToUseForDetection(), false, false)
            .getLegacySetClientResponseBody();

        if (setClientResp != null) {
          // The set-client response is HTML; its redirect target becomes a path appended to the
          // request URL.
          url = HtmlParserUtil.extractRedirectFromHtml(setClientResp);
        }

        if (url != null && !url.isEmpty()) {
          String string = UrlUtil.appendPath(getRequest().getUrl(), url).toString();
          if (!string.endsWith("/")) {
            StringBuilder sb = new StringBuilder(string);
            sb.append("/");
            string = sb.toString();
          }
          WIUrl = new URL(string);
        }

      } catch (AuthManException e) {
        e.printStackTrace();
      } catch (MalformedURLException mue) {
        mue.printStackTrace();
      }
    }

    // Covers three cases: no gateway, a gateway response with no redirect, or a gateway step that
    // threw.
    if (WIUrl == null) {
      WIUrl = getWIPathURL();
    }

    AMParams.AMRequestParams requestParams = new AMParams.AMRequestParams();
    requestParams.setStoreId(getRequest().getStoreIdToUseForDetection());

    requestParams.setOperationCanceller(mCanceller);
    ErrorType fotAnError = null;
    WebInterfaceInfo wiInfo = null;

    // The do-while runs the body before each test and sees 5, 4, 3, 2 and 1 as true, so at most
    // six probes are made: the first plus five followed moves.
    int redirectCount = 5;
    do {
      CHttpGet requestSrv = new CHttpGet(UrlUtil.getURI(WIUrl.toString()));

      requestSrv.setRedirecting(true);
      HttpUtil.setCommonHeaders(requestSrv);
      try {
        wiInfo = am.detectWebInterface(requestParams, requestSrv);

      } catch (AMException e) {
        e.printStackTrace();
        // The error is kept, and the condition below then ends the loop.
        fotAnError = e.getType();
      }

      // Only a permanent move is followed; another response type, a null result or an error stops
      // the loop. If the sixth probe still returns a move, wiInfo keeps URL_MOVED_PERM and ends as
      // NONE_FOUND.
      if ((fotAnError == null) && (wiInfo != null) && (wiInfo.getResponseType() == WebInterfaceInfo.ResponseType.URL_MOVED_PERM)) {
        WIUrl = wiInfo.getUrl();

      } else {
        break;
      }
    } while (redirectCount-- > 0);

    // Runs whether detection succeeded or not, so the gateway detection store does not stay
    // registered.
    if (gateway != null) {
      storeRepository.removeDetectionStore(mStoreFront);
    }

    // An error outranks a null result, and only FOUND yields a store; every other type, including
    // an unresolved move, reports none found.
    if (fotAnError != null) {
      checkErrorResponse(fotAnError, getRequest().getUserInput());

    } else if (wiInfo == null) {
      sendNoneFoundResponse();

    } else if (wiInfo.getResponseType() == WebInterfaceInfo.ResponseType.FOUND) {
      sendStoreFoundResponse(wiInfo);

    } else {
      sendNoneFoundResponse();
    }
  }

  private void sendStoreFoundResponse(WebInterfaceInfo wiInfo) {
    DetectionParams.Response dpResponse = new DetectionParams.Response(ResponseType.STORE_FOUND, getRequest());
    // A fresh server is built from the detected URL; the gateway settings on mStoreFront are not
    // copied onto it.
    CitrixWIServer wi = new CitrixWIServer(getRequest().getUserInput(), wiInfo.getUrl(), getRequest().getStoreIdToUseForDetection());
    dpResponse.setStore(wi);

    getUseCaseCallback().onSuccess(dpResponse);
  }

  private void checkErrorResponse(ErrorType errorType, @NonNull String userInput) {
    // An unexpected web interface response counts as no site, sent through onSuccess; every other
    // error goes to onError with the user input.
    if (errorType == ErrorType.ERROR_WI_RESPONSE_UNEXPECTED) {
      sendNoneFoundResponse();

    } else {
      DetectionParams.Response errorResponse = new DetectionParams.Response(errorType, userInput);
      getUseCaseCallback().onError(errorResponse);
    }
  }

  private void sendNoneFoundResponse() {
    DetectionParams.Response dpResponse = new DetectionParams.Response(ResponseType.NONE_FOUND, getRequest());

    getUseCaseCallback().onSuccess(dpResponse);
  }

  /**
   * Default probe URL built from the request URL, used when no gateway redirect was obtained.
   */
  protected abstract URL getWIPathURL();

  private class WICanceller extends DefaultCanceller implements AMParams.AMCanceller {
  }

}
