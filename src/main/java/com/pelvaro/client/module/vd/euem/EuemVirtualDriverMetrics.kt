/*
 * Sends endpoint metrics JSON over the virtual stream on a fixed period until the given scope
 * stops being active.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.util.LogFacade
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun EuemVirtualDriver.collectEndpointMetrics(scope: CoroutineScope, vStream: VirtualStream) {
    while (scope.isActive) {
        try {
            EuemPacketHelper.sendEUEMMetricsPacket(vStream,
                    EUEMMetricsHelper.newEndpointMetricsJSONString(), EuemVcConstants.EUEMVD_METRIC_TYPES.EUEMVD_ENDPOINT_METRICS)
            // The period is defaultPollingTimeInSec converted to milliseconds, so 30 becomes 30000
            // ms for delay.
            delay(TimeUnit.SECONDS.toMillis(defaultPollingTimeInSec.toLong()))
        } catch (e: CancellationException) {
            LogFacade.logger.error(TAG, "Error in metrics collection coroutine: ${e.localizedMessage}")
            break
        } catch (e: Exception) {
            LogFacade.logger.error(TAG, "Error in metrics collection coroutine: ${e.localizedMessage}")
        }
    }
}
