/*
 * Serves managed policy values from the app restrictions held by RestrictionsManager, as the
 * Binder-side implementation of Policy. The nested bundle under the key v1 is loaded when the
 * object is built, on refresh, and when PolicyChangeReceiver calls loadRestrictions. Each getter
 * reads from that cached bundle and returns the caller's default when the key is absent. Callback
 * registrations are passed on to the shared PolicyCallbackImpl.
 */
package com.pelvaro.Receiver.managepolicy;

import com.pelvaro.sdk.logging.api.Log;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class PolicyImpl extends Policy.PolicyStub {
    private final PolicyCallbackImpl callbackImpl;
    private final Context context;
    /**
     * Null until a restrictions set containing v1 is found, and replaced as a whole on each
     * successful load.
     */
    private Bundle restrictions;

    public PolicyImpl(PolicyCallbackImpl policyCallbackImpl, Context context) {
        this.callbackImpl = policyCallbackImpl;
        this.context = context;
        loadRestrictions();
    }

    /**
     * Returns false when nothing is loaded yet, so the getters fall back to their defaults instead
     * of failing on a null bundle.
     */
    private boolean hasPolicy(String str) {
        Bundle bundle = this.restrictions;
        return bundle != null && bundle.containsKey(str);
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public void registerCallback(PolicyCallback policyCallback) {
        Log.d("PolicyImp", "Call back registered");
        this.callbackImpl.registerCallback(policyCallback);
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public Bundle getBundle(String str) {
        return hasPolicy(str) ? this.restrictions.getBundle(str) : null;
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public void refresh() {
        loadRestrictions();
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public boolean getBoolean(String str, boolean z) {
        return hasPolicy(str) ? this.restrictions.getBoolean(str) : z;
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public int getInt(String str, int i) {
        // Example: with {"a": 5} loaded, getInt("a", 0) gives 5 and getInt("b", 7) gives 7; a key
        // that is present but holds another type gives Bundle's zero value, not the default.
        return hasPolicy(str) ? this.restrictions.getInt(str) : i;
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public long getLong(String str, long j) {
        return hasPolicy(str) ? this.restrictions.getLong(str) : j;
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public String getString(String str, String str2) {
        Log.d("PolicyImp", "get call for getString:" + str);
        return hasPolicy(str) ? this.restrictions.getString(str) : str2;
    }

    @Override // com.pelvaro.Receiver.managepolicy.Policy
    public Bundle getAll() {
        // Returns the cached bundle itself, or null if none has been loaded.
        return this.restrictions;
    }

    void loadRestrictions() {
        // The service name is Context.RESTRICTIONS_SERVICE.
        Bundle applicationRestrictions = ((RestrictionsManager) this.context.getSystemService("restrictions")).getApplicationRestrictions();
        // When the restrictions are missing or lack v1, the previous bundle is kept, so a load
        // never clears values that were already loaded.
        if (applicationRestrictions != null && applicationRestrictions.containsKey("v1")) {
            this.restrictions = (Bundle) applicationRestrictions.getParcelable("v1");
        }
    }
}
