package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders

/**
 * A source of stores that a policy configures.
 */
interface StoreProvider<T> {
    val stores: T
}
