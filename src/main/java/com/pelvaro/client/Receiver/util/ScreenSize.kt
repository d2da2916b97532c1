package com.pelvaro.client.Receiver.util

/**
 * The screen's size in dp, as AndroidUtil.getScreenSizeDp measures it.
 */
data class ScreenSize(val width: Int, val height: Int)
