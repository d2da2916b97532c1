/*
 * Two session kinds, each holding a private label equal to its constant name.
 */
package com.pelvaro.hdx.client.util

enum class SessionType(private val type: String){
    Desktop ("Desktop"),
    App ("App"),
}
