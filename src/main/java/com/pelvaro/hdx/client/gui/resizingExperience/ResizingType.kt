/*
 * Lists the resizing kinds passed to ResizingExperienceContext.setResizingType.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

enum class ResizingType {
    None, MainWindow, ExtendedScreen, ExtendedScreenHost, MainWindowFullscreenH264
}
