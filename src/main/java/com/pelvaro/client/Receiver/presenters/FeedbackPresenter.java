/*
 * Runs the log-download use case for a given email and reports the outcome to a UriHandlerView.
 * collectLogs turns on the view's indicator through setErrorVisible and hands the request to the
 * injected UseCaseHandler. The callback turns the indicator off again, then either opens the
 * returned URI or opens null and shows an error type. The use case is looked up in the injected
 * map under the LOG_DOWNLOADER key, so the map needs that entry.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.FeedbackContract;
import com.pelvaro.client.Receiver.contracts.UriHandlerView;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Map;

import app.factory.ComponentFactory;
import app.params2.LogDownloaderResponse;
import app.params2.LogFileRequest;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class FeedbackPresenter implements com.pelvaro.client.Receiver.contracts.FeedbackPresenter {
  private final Map useCases;
  private final UseCaseHandler useCaseExecutor;
  private final UriHandlerView view;

  public FeedbackPresenter(
      UseCaseHandler useCaseExecutor, UriHandlerView view, Map<FeedbackContract.UseCases, UseCase> useCases) {
    this.useCaseExecutor = useCaseExecutor;
    this.useCases = useCases;
    this.view = view;
  }

  private void showLoading() {
    view.setErrorVisible(true);
  }

  private void hideLoading() {
    view.setErrorVisible(false);
  }

  @Override
  public void collectLogs(String email) {
    // A missing dependency makes the call a silent no-op: the view gets no indicator and no error.
    if ((useCases == null) || (useCaseExecutor == null) || (view == null)) {
      return;
    }
    showLoading();
    UseCase logDownloader = (UseCase) useCases.get(FeedbackContract.UseCases.LOG_DOWNLOADER);
    LogFileRequest request = ComponentFactory.createUrlRequest(email);
    // Resets the use case's cancel state before it is reused for this request.
    logDownloader.clearCancel();
    useCaseExecutor.execute(
        logDownloader,
        request,
        new CallbackAdapter(
            new ResponseCallback<LogDownloaderResponse, LogDownloaderResponse>() {
              @Override
              public void handleResponse(LogDownloaderResponse response) {
                hideLoading();
                // Only LOG_DOWNLOAD_SUCCESS opens the URI; every other response type counts as a
                // failed download.
                if (response.getResponseType() == ResponseType.LOG_DOWNLOAD_SUCCESS) {
                  view.openUri(response.getUri());
                } else {
                  view.openUri(null);
                  view.showErrorType(ErrorType.ERROR_LOG_DOWNLOAD_FAILED);
                }
              }

              @Override
              public void reportError(LogDownloaderResponse errorResponse) {
                hideLoading();
                ErrorType error = errorResponse.getErrorType();
                if (error != null) {
                  view.showErrorType(error);
                }
                // openUri(null) runs even when no error type is available, so the view always gets
                // a result call.
                view.openUri(null);
              }
            }));
  }
}
