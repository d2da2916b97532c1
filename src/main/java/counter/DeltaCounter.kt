/*
 * Holds a mutable running total that grows by each signed delta added.
 */
package counter

data class DeltaCounter(var count:Int = 0) {
    fun increment(delta:Int){
        count += delta
    }
}
