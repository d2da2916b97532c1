/*
 * Gives access to the shared logger and to the store repository from ServiceFactory2.
 */
package app.auth2

import app.factory.ServiceFactory2
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

class AppDependencies {
    val commonSettings: Logger2
        get() = AppLogger

    /**
     * Calls ServiceFactory2.createStoreRepository() on every read rather than caching the result.
     */
    val storeRepository2: IStoreRepository
        get() = ServiceFactory2.createStoreRepository()
}
