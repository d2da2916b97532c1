package com.pelvaro.client.Receiver.fcm;

import T9.i_2;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import app.push.PushRegistrationParams;

/**
 * Registers, unregisters and persists push registration parameters for a user store.
 */
public interface PushRegistrationContract {
    i_2 getPushRegistrationParams(IStoreRepository.UserStoreInput userStoreInput);

    i_2 registerDevice(PushRegistrationParams pushRegistrationParams);

    void removePushRegistrationParams(boolean force);

    void savePushRegistrationParams(PushRegistrationParams pushRegistrationParams);

    /**
     * Unregistering takes the token alongside the stored parameters.
     */
    i_2 unregisterDevice(PushRegistrationParams pushRegistrationParams, String token);
}
