// Stand-in for the old Fabric SDK's InitializationCallback (see Fabric). Used by HandleAnalyticsEvents.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T fabric);

    void failure(Exception exception);
}
