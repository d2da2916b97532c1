/*
 * Declares the push registration steps as RxJava Observables: build params for a user store,
 * register or unregister a device with them, and save or remove the stored params.
 */
package com.pelvaro.client.Receiver.fcm;

import io.reactivex.Observable;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import app.push.PushRegistrationParams;
import app.push.PushRegistrationResult;

public interface PushRegistrationContract {
    Observable<PushRegistrationParams> getPushRegistrationParams(IStoreRepository.UserStoreInput userStoreInput);

    Observable<PushRegistrationResult> registerDevice(PushRegistrationParams pushRegistrationParams);

    void removePushRegistrationParams(boolean force);

    void savePushRegistrationParams(PushRegistrationParams pushRegistrationParams);

    Observable<String> unregisterDevice(PushRegistrationParams pushRegistrationParams, String token);
}
