package com.pelvaro.client.Receiver.ui.fragments.preferences

import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.usecases.UseCase
import java.net.URI

/**
 * Hands out the configuration URIs that the configuration service (GACS) discovery saved.
 */
class DiscoveryControllerImplWrapper {
    fun getUriFromGACS(callback: UseCase.UseCaseCallback<List<URI>>) {
        callback.onSuccess(StoreRepositoryImpl.getInstance().allConfigUris.filterIsInstance<URI>())
    }
}
