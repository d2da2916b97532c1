/*
 * Runs AccountValidator.validateAddress as the background step of an IAsyncTask, taking the
 * address as the first task parameter. Task cancellation is bridged into the validator's callback
 * so that probes not yet started are skipped once the task is cancelled.
 */
package com.pelvaro.client.validator;

import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.HttpClient;

public class ValidatorAsyncTask extends IAsyncTask.DefaultDelegate<String, Void, ValidationResult> {
    public ValidatorAsyncTask(final HttpClient httpClient) {
        m_httpClient = httpClient;
    }
    @Override
    public ValidationResult doInBackground(
        final IAsyncTask<String, Void, ValidationResult> task,
        final String... params) {

        final String address = params[0];
        final HttpClient httpClient = m_httpClient;
        final ValidationResult result;
        // With no client nothing is sent: the result is UNKNOWN, with the address parsed directly,
        // so an address with no scheme, such as "host/store", gives a null url.
        if (httpClient == null) {
            URL url;
            try {
                url = new URL(address);
            } catch (final MalformedURLException e) {
                url = null;
            }

            result = new ValidationResult(
                    AccountValidator.UNKNOWN,
                    url,
                    null);
        } else {
            result = AccountValidator.validateAddress(
                    address,
                    httpClient,
                    new AccountValidator.CancelQueryCallback() {
                        @Override
                        public boolean isTaskCancelled() {
                            // Read on each poll, so cancelling the task mid-validation stops the
                            // probes that come after.
                            return task.isCancelled();
                        }
                    });
        }


        return result;
    }

    private final HttpClient m_httpClient;
}
