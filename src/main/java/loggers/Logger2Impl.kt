package loggers

import com.pelvaro.util.LogBackend
import logging.Logger2

/**
 * Logger2 that writes through LogBackend, so its messages are masked like the facades' ones.
 */
class Logger2Impl : Logger2 {
    override fun verbose(tag: String, message: String) = LogBackend.logger().verbose(tag, message)

    override fun debug(tag: String, message: String) = LogBackend.logger().debug(tag, message)

    override fun info(tag: String, message: String) = LogBackend.logger().info(tag, message)

    override fun warn(tag: String, message: String) = LogBackend.logger().warn(tag, message)

    override fun error(tag: String, message: String) = LogBackend.logger().error(tag, message)
}
