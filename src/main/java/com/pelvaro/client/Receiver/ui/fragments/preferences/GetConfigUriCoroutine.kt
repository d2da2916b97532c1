/*
 * Suspending CoroutineScope extension that returns allConfigUris from the shared store repository
 * instance.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.getConfigUri() = StoreRepositoryImpl.getInstance().allConfigUris
