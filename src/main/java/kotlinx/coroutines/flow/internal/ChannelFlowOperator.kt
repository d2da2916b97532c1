/*
 * Base for flow operators that can collect their upstream either directly in the collector's
 * coroutine or through ChannelFlow. collect picks a direct path when s and the combined context
 * allow it, and otherwise hands off to the superclass. Subclasses implement q, which collect, p
 * and h all call.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val X: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    // Changes context section if needed
    override suspend fun collect(collector: FlowCollector<T>) {
        // -3 marks an optional channel
        if (s == -3) {
            // collectContext is the collector's own context. Combining it with f decides which
            // path runs.
            val collectContext = coroutineContext
            val newContext = collectContext.newCoroutineContext(f)
            // When combining changes nothing, q runs right in the caller's coroutine with no
            // channel and no context switch.
            if (newContext == collectContext) {
                return q(collector)
            }
            // When the combined context differs only in elements other than the
            // ContinuationInterceptor, p is used instead of a channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return p(collector, newContext)
            }
        }

        // This is reached when s is not -3, or when the interceptor differs.
        super.collect(collector)
    }

    // Sends the collected values into the channel
    override suspend fun h(scope: ProducerScope<T>) {
        // h gives q a collector built from the producer scope.
        val collector = m_2(scope)
        q(collector)
    }

    // Collects in the given context without dispatching
    private suspend fun p(collector: FlowCollector<T>, collectContext: CoroutineContext) {
        c(collectContext, a(collector, coroutineContext)) {
            q(it)
        }
    }

    /**
     * Collects the upstream flow into the given collector.
     */
    protected abstract suspend fun q(collector: FlowCollector<T>)

    // debug toString
    override fun toString(): String = "$X -> ${super.toString()}"


}
