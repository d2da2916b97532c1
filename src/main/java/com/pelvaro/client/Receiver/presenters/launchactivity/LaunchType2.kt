package com.pelvaro.client.Receiver.presenters.launchactivity

/**
 * Sealed class to represent different launch types in a type-safe manner
 * @param value Optional value associated with the launch type
 */
sealed class LaunchType2(val value: Any? = null) {
    /**
     * Only AddStore, ExistingStore, ConfigureStore and DirectLaunch carry a value; the others
     * leave it null.
     */
    class NoStores() : LaunchType2()
    class AddStore(value: Any?) : LaunchType2(value)
    class MultiStoreSetup : LaunchType2()
    class MdmConfigured : LaunchType2()
    class ExistingStore(value: Any?) : LaunchType2(value)
    class ConfigureStore(value: Any?) : LaunchType2(value)
    class DirectLaunch(value: Any?) : LaunchType2(value)
}
