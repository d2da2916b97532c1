/*
 * Holds feedback form state: target app, subject, description, issue time and attached images.
 */
package com.pelvaro.client.Receiver.logger.data

data class ComposeData (val app: InstalledApp,
                        var subject: String,
                        var description: String,
                        var issueTime: String,
                        val imageList : MutableList<Image2>)
