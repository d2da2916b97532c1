package pool

/**
 * Takes each task handed to it, as AudioThreadHandler hands its runnables on to its thread.
 */
fun interface TaskConsumer<T> {
    fun accept(task: T)
}
