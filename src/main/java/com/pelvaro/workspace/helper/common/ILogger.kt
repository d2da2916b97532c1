package com.pelvaro.workspace.helper.common

/**
 * The helper's logger: one call per level, each with the caller's tag.
 */
interface ILogger {
    fun debug(tag: String, msg: String)

    fun info(tag: String, msg: String)

    fun error(tag: String, msg: String)
}
