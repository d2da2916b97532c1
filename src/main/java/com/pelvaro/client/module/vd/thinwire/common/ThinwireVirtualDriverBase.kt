package com.pelvaro.client.module.vd.thinwire.common

import app.geometry.Size
import com.pelvaro.client.module.vd.DisplayQuery
import com.pelvaro.client.module.vd.ResolutionChanger
import com.pelvaro.client.module.vd.VDCapabilityList
import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexBitmap
import com.pelvaro.client.module.wd.DiversionStream
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.session.SessionStateEvent
import com.pelvaro.hdx.client.session.SessionStateListener
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.hdx.client.util.PatchableOutputStream
import com.pelvaro.util.LogFacade
import device.DeviceCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Driver for Thinwire channel processing.
 */
abstract class ThinwireVirtualDriverBase(twModuleParameters: VirtualDriverParameters = VirtualDriverParameters(
    "Thinwire", 1, 5, "CTXTW  ", 65536, 1, 1
)
                            ) : VirtualDriver(
    twModuleParameters
), DisplayQuery, ResolutionChanger {
    val currentSessionSize = Size()
    /**
     * The diversion stream upon which the Wire Delivery Module will operate.
     */
    lateinit var diversion: DiversionStream
    var sessionSharingkey: String? = null

    var graphicsContext: GraphicsContext = GraphicsContext()
	override fun addInitResponseData(stream: PatchableOutputStream) {
		// The requested size may be shrunk in place before the caps are built from it.
		var sessionSize:Size = stack.getRequestedSessionSize()

		// Thinwire has a hard upper limit of 32768 for the screen settings used in the Thinwire Capabilities. If the screen size is larger than this, then we must scale it down to the hard limit or else the Thinwire
		// capabilities will not write correctly
		if (sessionSize.width > 32768 || sessionSize.height > 32768) {
			sessionSize.shrinkTo(32768, 32768);
			LogFacade.logWarning(TAG, "TW VD_C2H: Requested resolution exceeds maximum: ${sessionSize.width}x${sessionSize.height}");
		}

		// The capability list is built from the clamped size, not the raw request.
		val cacheL3List = getVDCapabilityList(sessionSize);

        val cacheSize = defaultLargeCacheSize(sessionSize)

		val buffer: PatchableOutputStream = PatchableOutputStream()
		writeThinwireCaps(buffer, sessionSize, cacheSize, colorPref)
		var bufferBytes:ByteArray = buffer.toByteArray()
		stream.write(bufferBytes, 0, bufferBytes.size);
		// The TW2 cache is a quarter of the large cache, doubled when colorPref is 4 and tripled
		// when it is 8.
		var twTwoCacheSize = cacheSize / 4
		when (colorPref) {
			4 -> twTwoCacheSize *= 2
			8 -> twTwoCacheSize *= 3
		}

		// Must always send capabilities for 12/16bpp
		val defaultSize = Size(8000, 6000)
		val defaultSizeBuff = PatchableOutputStream()
        val defaultCacheSize = defaultLargeCacheSize(defaultSize)
		// A second caps block is always written at 8000x6000 and 12bpp, whatever the session size.
		writeThinwireCaps(defaultSizeBuff, defaultSize, defaultCacheSize, 12)
		bufferBytes = defaultSizeBuff.toByteArray()
		stream.write(bufferBytes, 0, bufferBytes.size)
		writeThinwireCapsExtra(stream, defaultCacheSize, twTwoCacheSize)
		writeThinwireCapabilityBlocks(stream, cacheL3List)
	}

    private fun writeThinwireCapabilityBlocks(stream: PatchableOutputStream, capsList: VDCapabilityList) {
        val capabilityBuffer = PatchableOutputStream()
        capsList.writeCapabilities(capabilityBuffer, VDCapabilityList.Format.SIZE_FIRST)
        val byteArray = capabilityBuffer.toByteArray()
        LittleEndianUtils.writeInt16(stream, byteArray.size)
        // The 16-bit size is written before the patchable reference to the block.
        stream.addRef16(byteArray)
    }

    @Throws(IOException::class)
    private fun writeThinwireCapsExtra(stream: PatchableOutputStream, largeCacheSize: Int, twTwoLargeCacheSize: Int) {
		// The order and widths of these fields form a fixed wire layout, so do not reorder or
		// resize them.
		repeat(36) { stream.write(0) }
		LittleEndianUtils.writeInt32(stream, 32768)
		LittleEndianUtils.writeInt32(stream, largeCacheSize)
		LittleEndianUtils.writeInt32(stream, 0)
		LittleEndianUtils.writeInt32(stream, 0)
		LittleEndianUtils.writeInt32(stream, cacheSize)
		LittleEndianUtils.writeInt32(stream, cacheMinBitmap)
		LittleEndianUtils.writeInt32(stream, 0)
		LittleEndianUtils.writeInt32(stream, 8)
		// Counts bit length plus one, so j ends up between 2 and 33 for positive sizes. For
		// example 1000 gives j=11 and i=2048/12=170. A size of 0 or 1 forces j=31.
		var i = twTwoLargeCacheSize
		var j = 1
		if (i > 1) while (i > 0) {
			j++
			i = i ushr 1
		} else j = 31
		// When j is 31 or more, the shift overflows Int and the result can be negative or wrong.
		i = (1 shl j) / 12
		stream.write(j)
		stream.write(0)
		stream.write(14)
		stream.write(0)
		LittleEndianUtils.writeInt32(stream, i)
		LittleEndianUtils.writeInt32(stream, if (tw2DiskCacheCapable) cacheMinBitmap else 0)
	}

    /**
     * Updates the current session size.
     */
    fun sessionSizeChanged(width:Int, height:Int) {
        currentSessionSize.setSize(width, height)

        display.uiConnection.onSessionSizeChanged(width, height)
    }

    /**
     * Handle listeners for session state.
     */
    override fun addSessionStateListener(listener: SessionStateListener?) {
        // Only one listener may be registered, and a second call throws IllegalStateException.
        check(stateListener == null)
        stateListener = listener
    }

    /**
     * @param d new Size
     * @param forceChange force a change
     */
    override fun setResolution(d:Size, forceChange:Boolean, isDensityDpiChanged:Boolean) {
        LogFacade.logError(TAG, "TW VD_C2H: setResolution(): ${d.width}x${d.height} forceChange: $forceChange isDensityDpiChanged: $isDensityDpiChanged")
        // Skips the request when nothing changed, unless it is forced or the density changed.
        if (!forceChange && d == currentSessionSize && !isDensityDpiChanged) {
            return
        }

        setResolution(d, isDensityDpiChanged)
    }

    abstract fun setResolution(d: Size, isDensityDpiChanged: Boolean)

    /**
     * Writes out the Thinwire capabilities without the extra capabilities.
     */
    protected fun writeThinwireCaps(stream: PatchableOutputStream, sessionSize: Size, cacheLargeSize:Int, colorCaps:Int) {
        stream.write(3)
        stream.write(0)
        // The same 32768 limit is applied to the dimensions below.
        LittleEndianUtils.writeInt16(stream, 32768)
        LittleEndianUtils.writeInt32(stream, cacheLargeSize)
		LittleEndianUtils.writeInt32(stream, if (PlatformUtils.isInitialized()) 6921 else 2817 )
        LittleEndianUtils.writeInt16(stream, colorCaps)
        stream.write(0)
        stream.write(0)
        val header = ByteArrayOutputStream()
        LittleEndianUtils.writeInt16(header, Math.min(sessionSize.width, 32768))
        LittleEndianUtils.writeInt16(header, Math.min(sessionSize.height, 32768))
        // The dimensions are written as a patchable reference, not inline.
        stream.addRef16(header.toByteArray())
        LittleEndianUtils.writeInt16(stream, 1)
    }

    protected fun defaultLargeCacheSize(sessionSize: Size):Int {
        // Int product. For example 640x480=307200 falls in the 1.5x band, which gives 460800, so
        // the 500 KiB floor applies.
        val n = sessionSize.width * sessionSize.height
        var twc: Int
        if (n <= 122880) {
            twc = Math.max((2.5 * n + 0.5).toInt(), 100 * 1024)
        } else if (n <= 256000) {
            twc = Math.max(2 * n, 250 * 1024)
        } else if (n <= 512000) {
            twc = Math.max((1.5 * n + 0.5).toInt(), 500 * 1024)
        } else {
            twc = Math.max(n, 750 * 1024)
        }
        val m = DeviceCapabilities.of(stack.getContext()).getMemoryClass()
        // On non-ARM devices with a memory class of 32 or less, the cache is cut back, down to a
        // floor of 16 KiB.
        if (!isArmProcessor.getAsBoolean()) {
            if (m <= 32) {
                if (twc > 250 * 1024) {
                    twc -= 250 * 1024
                } else if (twc > 120 * 1024) {
                    twc -= 120 * 1024
                } else {
                    twc = 16 * 1024
                }
            }
        }
        // Rounds down to a multiple of 2048, so 460801 becomes 460800.
        return twc and (0x800 - 1).inv()
    }

    /**
     * @return Gets the current color size.
     */
    override fun getColorMode(): Int = graphicsContext.colorMode

    /** {@inheritDoc}  */
    override fun getHostModuleName(): String = MODULE_HOSTNAME

    /**
     * Completes an object read by switching to the diversion stream.
     */
    fun completeObjectRead() {
        // Mode 2 becomes mode 3 only here. The readMode states are 0 at start, 1 after divert, 2
        // set elsewhere, and 3 once diversion is active.
        if (readMode == 2) {
            switchToDiversion()
            readMode = 3
        }
    }

    abstract fun switchToDiversion()

    /**
     * Diverts Thinwire messages to the diversion stream.
     * @param cacheDirectory the cache root of root directory path.
     * @param cachedBufferSize the cached buffer size.
     * @param crcSource the first CRC of the file being cached.
     * @param crcSecond the second crc of the file being cached.
     */
    @Throws(IOException::class)
    fun divert(cacheDirectory:File, cachedBufferSize:Int, crcSource:Int, crcSecond:Int) {
        val recoveryMarker = getRecoveryMarker(cachedBufferSize, crcSource,
                crcSecond)
        // A ClassCastException from initialize is swallowed, and the mode switch below still
        // happens.
        try {
            diversion.initialize(
                vStream, recoveryMarker, cacheDirectory)
        } catch (e: ClassCastException) {
        }
        // Returns to the wire before re-entering mode 1, so diversion is not left active.
        if (readMode == 3)
        {
            switchBackToWire()
        }
        readMode = 1
    }

    /**
     * Generates the appropriate byte array that constitutes a recovery packet.
     * @param cachedBufferSize size of last cached buffer.
     * @param crcSource first crc for file last cached to.
     * @param crcSecond second crc for the file last cached to.
     * @return recovery packet byte array.
     */
    abstract fun getRecoveryMarker(cachedBufferSize: Int, crcSource: Int, crcSecond: Int):ByteArray

    abstract fun switchBackToWire()

    fun notifyConnectionComplete() {
        // Fires at most once. Without a listener nothing is sent, and a later call can still send
        // it.
        if (sentConnectionComplete) {
            return
        }
        if (stateListener == null) {
            return
        }
        val event:SessionStateEvent = SessionStateEvent(this, 3)
        stateListener!!.onSessionStateChanged(event)
        sentConnectionComplete = true
    }

    protected abstract fun getVDCapabilityList(sessionSize: Size):VDCapabilityList

    /**
     * Registers this driver as a client of both bitmap types.
     */
    override fun driverStart() {
        IndexBitmap.addClient()
        DirectBitmap.addClient()
    }


    companion object {
        const val TAG:String = "ThinwireVirtualDriverBase"
        const val MODULE_HOSTNAME:String = "VDTW30"
    }

    var stateListener:SessionStateListener? = null
    var isArmProcessor:BooleanSource = BooleanSource { PlatformUtils.isArmDevice() }
    protected var cacheSize:Int = 0
    protected var cacheMinBitmap:Int = 0
    protected var cachePath:String? = null
    protected var tw2DiskCacheCapable:Boolean = false
    protected var colorPref:Int = 8

    /**
     * Whether the connection complete event has been sent.
     */
    var sentConnectionComplete:Boolean = false

    /**
     * This is for when we will divert the stream into a file for cache purposes or process the stream during cache seek.
     */
    var readMode:Int = 0
}
