/*
 * Pairs an optional lower and upper bound; either may be null.
 */
package util

data class ApproximationBounds<T>(
    val lower: T?,
    val upper: T?
)
