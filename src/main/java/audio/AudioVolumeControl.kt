/*
 * Exposes one feature flag whose state is read from FeatureFlags on the first isEnabled call,
 * using the given default, and cached after that.
 */
package audio

import com.pelvaro.hdx.client.util.BooleanSource

object AudioVolumeControl {
    @JvmStatic
    val feature: Feature = Feature(name = "AudioVolumeControl", defaultEnabled = false)

    class Feature(
        private val name: String,
        private val defaultEnabled: Boolean
    ) {
        private var enabled = defaultEnabled
        private var enabledSupplier = BooleanSource { loadEnabled() }

        private fun loadEnabled(): Boolean {
            enabled = FeatureFlags.getInstance().IsFeatureEnabled(name, defaultEnabled)
            // Swapping the supplier means that later isEnabled calls return the cached field
            // without another lookup.
            enabledSupplier =  BooleanSource { readEnabled() }
            return enabled
        }

        private fun readEnabled(): Boolean = enabled

        fun isEnabled(): Boolean = enabledSupplier.asBoolean
    }
}
