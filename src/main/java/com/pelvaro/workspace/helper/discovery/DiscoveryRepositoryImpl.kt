/*
 * Repository that passes discovery document and URL header requests straight to the network data
 * source registered as "discoveryNetworkDataSourceName", adding a debug log for document requests.
 */
package com.pelvaro.workspace.helper.discovery

import io.reactivex.Observable
import com.pelvaro.workspace.helper.HelperKoinComponent
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DiscoveryRepositoryImpl : HelperKoinComponent, IDiscoveryRepository {
    private val networkDataSource by inject<IDiscoveryDataSource>(
        qualifier = named("discoveryNetworkDataSourceName"),
    )

    private val logger: ILogger by inject()
    private val tag = "DiscoveryRepository"

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<out Any> {
        logger.debug(tag, "Getting requested url from repo")
        // The data source's Observable, including any error it signals, is returned as is, with no
        // caching or fallback.
        return networkDataSource.getUrl(discoveryDocumentParams)
    }

    override fun getUrlHeader(url: String): Observable<out Any> {
        // Header requests are delegated the same way, without logging.
        return networkDataSource.getUrlHeader(url)
    }
}
