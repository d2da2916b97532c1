/*
 * Two gateway kinds, each carrying the short code written into analytics as GatewayType.
 */
package com.pelvaro.hdx.client.util

enum class GatewayType(val gatewayType: String) {
    CitrixGatewayService("CGS"),
    AppDeliveryController("ADC")
}
