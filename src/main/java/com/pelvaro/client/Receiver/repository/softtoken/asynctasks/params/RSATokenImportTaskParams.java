/*
 * Value holders for a token import use case. Request carries the context, the token data, its
 * password and where the token came from, and Response wraps a single integer result.
 */
package com.pelvaro.client.Receiver.repository.softtoken.asynctasks.params;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class RSATokenImportTaskParams
{
    public static final class Request implements UseCase.Request
    {
        public final Context context;
        public final String tokenData;
        public final String tokenPassword;
        /**
         * Source of the token, as a value of the enum declared in RSATokenImportTask.
         */
        public final RSATokenImportTask.TokenSource tokenSource;

        public Request(Context context, final String tokenData, final String tokenPassword, final RSATokenImportTask.TokenSource tokenSource) {
            this.context = context;
            this.tokenData = tokenData;
            this.tokenPassword = tokenPassword;
            this.tokenSource = tokenSource;
        }

    }

    /**
     * Response of Import Token Task.
     */
    public static final class Response implements UseCase.Response {

        /**
         * Single integer status handed back to the use case caller.
         */
        public final int responseValue;

        public Response(int response) {
            responseValue = response;
        }
    }
}
