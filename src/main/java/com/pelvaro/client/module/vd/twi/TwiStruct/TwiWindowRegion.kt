/*
 * Region record for a host ID; reading rectArr before assigning it throws.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiWindowRegion {
    @JvmField var hostID : Long = 0
    @JvmField var operation : Int = 0
    @JvmField var cRectangle : Long = 0
    @JvmField var oRectangle : Long = 0
    lateinit var rectArr : Array<TwiRect>

}
