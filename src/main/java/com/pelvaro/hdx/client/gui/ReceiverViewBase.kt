/*
 * Base image view that holds the state a receiver view needs, namely its layout, input connection,
 * viewport access and renderer, and exposes itself and the renderer's viewport through the
 * view-source interface.
 */
package com.pelvaro.hdx.client.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.gui.sessionUiConnection.ReceiverViewFactories
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer
import app.input2.BaseSessionConnection

@SuppressLint("AppCompatCustomView")
open class ReceiverViewBase(context: Context?, attrs: AttributeSet?) :
    ImageView(context, attrs),
    ReceiverViewFactories.ReceiverViewSource {
    override val view: ReceiverViewBase get() = this

    /**
     * Reads the lateinit canvas, so accessing it before canvas is assigned throws; subclasses may
     * override it.
     */
    override val rendererViewport: ViewportInfo get() = canvas.viewport

    lateinit var receiverLayout: RelativeLayout
    var baseReceiverInputConnection: BaseSessionConnection? = null
    lateinit var viewPortContainer: ViewportAccess
    lateinit var canvas: ViewportRenderer
}
