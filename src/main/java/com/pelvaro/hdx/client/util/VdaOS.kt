/*
 * Four operating-system kinds, each holding a private name string equal to its constant.
 */
package com.pelvaro.hdx.client.util

enum class VdaOS (private val osName: String){
    Windows("Windows"),
    Linux ("Linux"),
    Mac("Mac"),
    Other("Other")
}
