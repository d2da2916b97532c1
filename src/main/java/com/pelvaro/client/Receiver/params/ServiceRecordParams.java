/*
 * Carries the input and output of a use case that works on a content Uri. Request holds the Uri,
 * its MIME type string and a ContentResolver, and Response returns a ResponseType result, an
 * optional ErrorType and an AccountDocument. All fields are assigned once in the constructors, and
 * the toString overrides give log text.
 */
package com.pelvaro.client.Receiver.params;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ServiceRecordParams {
    public static final String TAG = "ServiceRecordParams";
    public static final class Request implements UseCase.Request {
        private final Uri mUriContentString;
        private final String mMimeType;
        private final ContentResolver mContentResolver;

        /**
         * Stores the three values as given. Note that the MIME type is the last argument even
         * though it is listed second among the fields.
         */
        public Request(final Uri uriContentString, final ContentResolver contentResolver, final String mimeType) {
            this.mUriContentString = uriContentString;
            mMimeType = mimeType;
            this.mContentResolver = contentResolver;
        }

        public Uri getUriContentString() {
            return this.mUriContentString;
        }

        public ContentResolver getContentResolver() {

            return this.mContentResolver;
        }
        public String getMimeType() {
            return this.mMimeType;
        }
        /**
         * Calls toString on all three fields, so the Uri, resolver and MIME type must all be
         * non-null whenever this request is logged.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append(", mUriContentString=").append(mUriContentString.toString());
            sb.append(", mContentResolver=").append(mContentResolver.toString());
            sb.append(", mMimeType=").append(mMimeType.toString());
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Response implements UseCase.Response {
        @NonNull
        private final ResponseType mResult;
        @Nullable
        private final ErrorType mError;
        /**
         * Not final, but no setter exists, so only the constructor assigns it. It holds whatever
         * the caller passed, including null.
         */
        private AccountDocument mAccountDocument;

        /**
         * The document comes first in the argument list, followed by the result and the optional
         * error.
         */
        public Response(final AccountDocument accountDocument, @NonNull ResponseType result, @Nullable ErrorType errorType) {
            this.mResult = result;
            this.mError = errorType;
            mAccountDocument = accountDocument;
        }

        @Nullable
        public ResponseType getResult() {
            return this.mResult;
        }

        @Nullable
        public ErrorType getError() {
            return this.mError;
        }

        public AccountDocument getAccountDocument() {
            return mAccountDocument;
        }
        /**
         * Logs only the result and the error. The account document is left out of the text.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ServiceRecordParamsResponse{");
            sb.append(", mResult=").append(getResult());
            sb.append(", mError=").append(getError());
            sb.append('}');
            return sb.toString();
        }

    }
}
