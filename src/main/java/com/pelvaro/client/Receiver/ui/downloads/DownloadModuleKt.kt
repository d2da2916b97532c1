/*
 * Declares the Koin module holding the download-related singletons. JvmName makes the top-level
 * property reachable from Java through the class DownloadModuleKt.
 */
@file:JvmName("DownloadModuleKt")

package com.pelvaro.client.Receiver.ui.downloads

import android.app.DownloadManager
import android.content.Context
import com.pelvaro.client.Receiver.ui.utils.AndroidPermissionHelper
import downloadutil.DownloadManagerUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val downloadModule = module {
    // Koin builds single definitions once, on first resolution, and reuses them after that.
    single(named("webviewDownloadManager")) { WebViewDownloadManager() }
    single(named("downloadManagerUtil")) { DownloadManagerUtil() }
    // This definition has no qualifier, so it is resolved by type. androidContext() needs a
    // context to have been registered with Koin, as startKoin in DownloadModule does.
    single { androidContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    single(named("androidPermissionHelper")) { AndroidPermissionHelper() }
}
