package com.pelvaro.client.Receiver.logger

/**
 * An app's logs could not be fetched for an issue report.
 */
class FetchLogException(message: String) : Exception(message)
