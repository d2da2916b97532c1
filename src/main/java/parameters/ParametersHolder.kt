/*
 * Wraps positional values and returns them by index, throwing NoParameterFoundException when the
 * requested position lies beyond the stored values.
 */
package parameters

import org.koin.core.error.NoParameterFoundException

/**
 * Parameters holder
 *
 */
class ParametersHolder(private vararg val values: Any?) {

    /**
     * Get first parameter
     */
    fun first() = getFromIndex<Any>(0)

    /**
     * Get second parameter
     */
    fun second() = getFromIndex<Any>(1)

    private fun <T> getFromIndex(i: Int): T {
        // With one stored value, asking for index 1 fails here, since size 1 <= 1.
        if (values.size <= i) throw NoParameterFoundException("Can't get parameter value #$i from $this")
        return values[i] as T
    }

    companion object
}
