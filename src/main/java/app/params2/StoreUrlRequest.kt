/*
 * Use-case request holding a URL and a store id, both assigned once in init.
 */
package app.params2

import com.pelvaro.client.Receiver.usecases.UseCase
import java.net.URL

class StoreUrlRequest(url: URL, storeId: String) : UseCase.UseCaseRequest {
    val url: URL
    val storeId: String

    init {
        this.url = url
        this.storeId = storeId
    }
}
