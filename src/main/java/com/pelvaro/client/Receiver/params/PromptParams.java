/*
 * Defines the value objects passed to and returned from prompt handlers. Each prompt kind pairs a
 * subclass of PromptContract.Request with a response, and most responses extend
 * BasePromptResponse, which records a PromptResponseType and an optional exception. HandlerRequest
 * bundles a request with the Context, LayoutInflater and PromptController a handler works with, so
 * all four travel as one argument. Most objects are fixed at construction. The exceptions are
 * LoginRequest, which gathers elements under a lock, and LoginResponse and SelectorResponse, whose
 * payload is set through a setter after the result. The toString overrides give log text, and the
 * login one masks credential values.
 */
package com.pelvaro.client.Receiver.params;

import android.content.Context;
import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.elements.IElement;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that models data to be passed into and returned from prompt contract interactions
 */
public class PromptParams {
    private static final String TAG = "PParams";

    /**
     * Enum class that defines the various ways a Prompt request may resolve.
     */
    public enum PromptResponseType {USER_OK, USER_CANCEL, USER_RESPONDED, EXCEPTION_THROWN, TIMEOUT_OCCURRED, INVALID_REQUEST, APPLICATION_ERROR_OCCURRED }

    /**
     * Class to model the request for the Authentication handler of this app
     */
    public final static class LoginRequest extends PromptContract.Request {
        /**
         * Created once in the constructor and never replaced, only appended to. Elements keep
         * their insertion order.
         */
        private final List<IElement> mList;

        public LoginRequest() {
            mList = new ArrayList<>();
        }

        /**
         * Appends while holding this object's monitor, the same lock getList takes. ArrayList
         * accepts both null elements and duplicates, so neither is rejected.
         */
        public synchronized void addElement(IElement ele) {
            mList.add(ele);
        }

        /**
         * Returns the backing list itself rather than a copy. Changes made through the returned
         * list, and later addElement calls, all land in this same list.
         */
        public synchronized List<IElement> getList() {
            return mList;
        }
    }

    /**
     * Base response returned when a prompt resolves
     */
    public static class BasePromptResponse extends PromptContract.Response {
        /**
         * Null when the prompt resolved without an error. toString includes it only when it is
         * non-null.
         */
        @Nullable
        private final Exception mException;
        @NonNull
        private final PromptResponseType mResult;

        /**
         * Both values are fixed here and exposed unchanged through the two getters.
         */
        public BasePromptResponse(@NonNull PromptResponseType result, @Nullable Exception exception) {
            mResult = result;
            mException = exception;
        }

        @NonNull
        public PromptResponseType getResult() {
            return mResult;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        /**
         * Builds log text. For USER_CANCEL with no exception it yields
         * BasePromptResponse{mResult=USER_CANCEL}. A non-null exception adds ", mException=" and
         * the exception's own toString before the closing brace.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("BasePromptResponse{");
            sb.append("mResult=").append(getResult());
            if(getException() != null) {
                sb.append(", mException=").append(getException());
            }
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * Model class that communicates a LoginResponse to the caller
     */
    public final static class LoginResponse extends BasePromptResponse {
        /**
         * Not assigned by the constructor, so it holds null until setCredentials is called.
         * getCredentials and toString read it as is.
         */
        @NonNull
        private Map<String, String> mCredentials;

        public LoginResponse(@NonNull PromptResponseType result, @Nullable Exception exception) {
            super(result, exception);
        }

        @NonNull
        public Map<String, String> getCredentials() {
            return this.mCredentials;
        }

        /**
         * Keeps the caller's map reference, so later changes to that map are visible through this
         * response.
         */
        public void setCredentials(@NonNull Map<String, String> credentials) {
            this.mCredentials = credentials;
        }

        /**
         * Starts from the base text and, only when the map has entries, appends a block with one
         * key:value line per entry in the map's key order.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(super.toString());

            if(!this.mCredentials.isEmpty()) {
                builder.append("\n Map={\n");
                for(String key: this.mCredentials.keySet()) {
                    String val = this.mCredentials.get(key);
                    // mask password and pin values
                    if(key.toLowerCase().contains("pass") || key.toLowerCase().contains("pin")) {
                        // The key test is a lowercase substring match, so keys such as "Password",
                        // "PIN" or "passcode" all qualify. The value becomes one asterisk per
                        // character: "1234" under key "Pin" prints as Pin:****, which reveals only
                        // its length.
                        StringBuilder tempBuilder = new StringBuilder(val.length());
                        for(int j = 0; j < val.length(); j++) {
                            tempBuilder.append('*');
                        }
                        val = tempBuilder.toString();
                    }

                    builder.append(key).append(":").append(val).append("\n");
                }
                builder.append("}");
            }

            return builder.toString();
        }
    }

    /**
     * Request class sent into the handler of this contract
     */
    public final static class CertRequest extends PromptContract.Request {
        @NonNull
        private final String mHostName;
        @Nullable
        private final X509Certificate[] mChain;
        @Nullable
        private final SslCertificate mCertificate;

        /**
         * Carries the host name together with whatever certificate data the caller has. Either the
         * X509 chain or the SslCertificate, or both, may be null, so handlers must check each
         * before use.
         */
        public CertRequest(@NonNull String hostName, @Nullable X509Certificate[] chain, @Nullable SslCertificate sslCertificate) {
            this.mHostName = hostName;
            this.mChain = chain;
            this.mCertificate = sslCertificate;
        }

        @NonNull
        public String getHostName() {
            return this.mHostName;
        }

        @Nullable
        public X509Certificate[] getChain() {
            // Returns the stored array itself, so writes to its elements are seen by every holder
            // of this request.
            return this.mChain;
        }

        @Nullable
        public SslCertificate getCertificate() {
            return this.mCertificate;
        }
    }

    /**
     * Response that should be sent back when a cert prompt is answered
     */
    public final static class CertResponse extends BasePromptResponse {


        /**
         * Adds no fields to BasePromptResponse, so the result and optional exception are the whole
         * answer.
         */
        public CertResponse(@NonNull PromptResponseType result, @Nullable Exception exception) {
            super(result, exception);
        }
    }

    /**
     * Request to pass in a selection to a dialog
     */
    public static class SelectorRequest extends PromptContract.Request {
        /**
         * Stored exactly as given and returned by getTitle. This class never interprets the value.
         */
        private final int mTitle;
        @NonNull
        private Set<String> mList;

        /**
         * Runs the title-only constructor first, then stores the set. When that title-only
         * constructor is used alone, mList is never assigned and stays null.
         */
        public SelectorRequest(@NonNull Set<String> list, int sTitle) {
            this(sTitle);
            this.mList = list;
        }

        public SelectorRequest(int sTitle) {
            this.mTitle = sTitle;
        }

        /**
         * Returns the set given to the two-argument constructor. The context is not read here;
         * StoreViewSelectorRequest's override uses it to build its set.
         */
        @NonNull
        public Set<String> getSelectionList(@NonNull Context context) {
            return this.mList;
        }

        public int getTitle() {
            return this.mTitle;
        }
    }

    /**
     * Selector request whose choices arrive as Android string resource ids and are turned into
     * text only when asked for. It keeps its own mList of ids, which hides the parent's string
     * set, and it calls the parent's title-only constructor, so the parent's set stays unassigned.
     */
    public final static class StoreViewSelectorRequest extends SelectorRequest {
        @NonNull
        private final Set<Integer> mList;

        public StoreViewSelectorRequest(int sTitle, @NonNull Set<Integer> list) {
            super(sTitle);
            mList = list;
        }

        @Override
        @NonNull
        public Set<String> getSelectionList(@NonNull Context context) {
            // Resolves each id through the given context's resources in the set's iteration order.
            // Two ids that resolve to the same text collapse into one entry, and an id the
            // resources do not know makes getString throw Resources.NotFoundException.
            Set<String> list = new HashSet<>(this.mList.size());
            for(int i: this.mList) {
                list.add(context.getResources().getString(i));
            }

            return list;
        }
        /**
         * Resolves a single id through the application-wide context from
         * CitrixApplication.getInstance instead of a caller-supplied one, so it can be used
         * without a Context at hand.
         */
        public String getStringFromResId(int resId) {

            CitrixApplication application = CitrixApplication.getInstance();
            Context context = application.getContext();
            return context.getResources().getString(resId);
        }
    }

    /**
     * Response to an answer of a selector
     */
    public static class SelectorResponse extends BasePromptResponse {


        /**
         * Null until setSelectedString is called; the constructor records only how the prompt
         * ended.
         */
        @Nullable
        private String mSelectedString;

        public SelectorResponse(@NonNull PromptResponseType result, @Nullable Exception exception) {
            super(result, exception);
        }

        @Nullable
        public String getSelectedString() {
            return this.mSelectedString;
        }

        public void setSelectedString(@Nullable String mSelectedString) {
            this.mSelectedString = mSelectedString;
        }
    }

    /**
     * Request to show a resource
     */
    public final static class ResourceRequest extends PromptContract.Request {
        @NonNull
        private final Resource mResource;

        /**
         * Keeps the given resource reference for the handler to read through getResource.
         */
        public ResourceRequest(@NonNull Resource res) {
            this.mResource = res;
        }

        @NonNull
        public Resource getResource() {
            return mResource;
        }

    }

    /**
     * Response for when a resource is answered
     */
    public final static class ResourceResponse extends PromptContract.Response {
        @NonNull
        private final Resource.ResourceResponseType mResult;
        @Nullable
        private final Exception mException;
        @NonNull
        private final Resource mResource;

        /**
         * Extends PromptContract.Response directly rather than BasePromptResponse. Its result is
         * therefore a Resource.ResourceResponseType instead of a PromptResponseType, and it also
         * carries the resource the answer refers to.
         */
        public ResourceResponse(@NonNull Resource resource, @NonNull Resource.ResourceResponseType result, @Nullable Exception exception) {
            mResult = result;
            mException = exception;
            mResource = resource;
        }

        @NonNull
        public Resource.ResourceResponseType getResult() {
            return mResult;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        @NonNull
        public Resource getResource() {
            return mResource;
        }

        /**
         * Unlike BasePromptResponse, this always prints the exception, shown as "null" when
         * absent, and it leaves out the resource. For a result R with no exception it prints
         * ResourceResponse{mResult=R, mException=null}.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ResourceResponse{");
            sb.append("mResult=").append(mResult);
            sb.append(", mException=").append(mException);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Request class for when a Demo account is being created
     */
    public final static class DemoRequest extends PromptContract.Request {
        @NonNull
        private final String mEmailAddress;

        public DemoRequest(@NonNull String email) {
            this.mEmailAddress = email;
        }

        @NonNull
        public String getEmailAddress() {
            return this.mEmailAddress;
        }
    }

    /**
     * Response class that is expected when a demo account is created
     */
    public static class DemoResponse extends BasePromptResponse {
        @Nullable
        private final String mFirstName, mLastName, mEmailAddress;


        /**
         * The three strings are stored as passed, and any of them may be null.
         */
        public DemoResponse(@NonNull PromptResponseType result, @Nullable Exception exception,
                            @Nullable String firstName, @Nullable String lastName, @Nullable String emailAdress) {
            super(result, exception);
            this.mFirstName = firstName;
            this.mLastName = lastName;
            this.mEmailAddress = emailAdress;
        }

        @Nullable
        public String getFirstName() {
            return mFirstName;
        }

        @Nullable
        public String getLastName() {
            return mLastName;
        }

        @Nullable
        public String getEmailAddress() {
            return mEmailAddress;
        }
    }

    /**
     *  Wrapper class to contain the request, so it can be passed around as a single argument.
     * @param <S> Template type based on PromptContract.Request
     */
    public static final class HandlerRequest<S extends PromptContract.Request> {
        private final Context mContext;
        private final S mRequest;
        private final LayoutInflater mInflater;
        private final PromptContract.PromptController mController;

        /**
         * Stores the request of type S, the Context, the LayoutInflater and the PromptController
         * as passed, without null checks. Each getter returns its value unchanged.
         */
        public HandlerRequest(Context context, LayoutInflater inflater, S params, PromptContract.PromptController promptController) {
            this.mRequest = params;
            this.mContext = context;
            this.mInflater = inflater;
            this.mController = promptController;
        }

        public S getRequest() {
            return this.mRequest;
        }

        public Context getContext() {
            return this.mContext;
        }

        public LayoutInflater getInflater() {
            return this.mInflater;
        }

        public PromptContract.PromptController getController() {
            return this.mController;
        }
    }
}
