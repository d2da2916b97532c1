/*
 * Holds a single Long byte total, zero until assigned.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiExtData {
    @JvmField var totalByteCount : Long = 0
}
