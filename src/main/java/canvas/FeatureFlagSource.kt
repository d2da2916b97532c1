package canvas

import android.content.Context
import com.pelvaro.hdx.client.util.BooleanSource

/**
 * A feature flag that is worked out once: nameParser gives its name in a context, flagCondition
 * its value, and isFlagEnabled tells that flagCondition already holds the resolved value.
 */
interface FeatureFlagSource {
    var isFlagEnabled: Boolean
    val nameParser: (Context) -> String
    var flagCondition: BooleanSource
}
