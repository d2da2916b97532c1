package qa

/**
 * A callback that takes one value, as the device-trust permission requests hand their result on.
 */
typealias Consumer2<T> = (T) -> Unit
