/*
 * Wraps native code that decodes H.264 NAL units into YUV or ARGB frames and converts YUV frames
 * to ARGB, plus static helpers that copy, fill, alpha-adjust and dump pixel buffers. Subclasses
 * name their shared libraries and implement the native decode and convert entry points, and this
 * base class manages library loading and the native handles. A caller must first call
 * StartH264Decoding or StartCsc, which load the subclass libraries and store a nonzero handle. The
 * decode and convert calls refuse to run while their handle is 0, and StopH264Decoding or StopCsc
 * release the handle and reset it to 0. The static helpers load NativeGraphicsUtils on first use
 * and the CPU queries load cpufeatureshelper on first use, each tracking its load state in a
 * static field.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ObjectHolder;
import com.pelvaro.util.CPUFeatureHelper;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import audio.FeatureFlags;

/**
 * One object can act as both decoder and color-space converter because it keeps a separate native
 * handle for each role, and each handle is started and stopped on its own.
 */
public abstract class NativeGraphicsLibBase implements IH264ToYuvDecoder, IYuvToArgbColorSpaceConverter {
    private static final long LOG_NATIVEGRAPHICSLIB = 8589934592L;
    /**
     * Load state of NativeGraphicsUtils, shared by every instance and every static helper. After
     * one failed load it stays ERROR, so no later call tries to load the library again.
     */
    private static NativeLibraryState m_eNativeGraphicsUtilsLoaded;
    /**
     * Reusable left, top, right, bottom buffer for CopyRgbaImageRectAlpha. Every call overwrites
     * the same four slots, so their contents only hold until the next call.
     */
    private static final int[] mf_aiRectScratch;
    /**
     * The chained assignment starts both static library states at NOT_LOADED:
     * m_eNativeGraphicsUtilsLoaded is set inside the expression, and its value is then copied into
     * m_eCpuFeatureHelperLoaded.
     */
    private static NativeLibraryState m_eCpuFeatureHelperLoaded = (m_eNativeGraphicsUtilsLoaded = NativeLibraryState.NOT_LOADED);
    /**
     * Per-instance state for the libraries returned by GetNativeCodeSharedLibs. Unlike the two
     * static states, different subclasses track their own libraries here.
     */
    private NativeLibraryState m_eNativeImplLibsLoaded;
    /**
     * Opaque native color-space converter handle. It is 0 when not started, set by StartCsc and
     * reset by StopCsc. SetCsc also reads it from another instance.
     */
    private long m_lNativeCscContext;
    /**
     * Opaque native decoder handle with the same 0-means-stopped rule. StartH264Decoding sets it,
     * StopH264Decoding clears it, and every decode method and SetCsc checks it.
     */
    private long m_lNativeH264DecodingContext;

    static {
        // Runs once at class load, before any static helper or instance can log. It registers the
        // same category mask that every log call in this class passes as a literal.
        LogHelper.initializeLib("NativeGraphicsLib", 8589934592L);
        mf_aiRectScratch = new int[4];
    }

    /**
     * The constructor loads no native code. Library loading is deferred until StartCsc or
     * StartH264Decoding, so a new object costs nothing native until it is started.
     */
    public NativeGraphicsLibBase() {
        m_eNativeImplLibsLoaded = NativeLibraryState.NOT_LOADED;
        m_lNativeH264DecodingContext = 0;
        m_lNativeCscContext = 0;
    }

    private enum NativeLibraryState
    {
        NOT_LOADED,
        LOADED,
        ERROR;
    }

    /**
     * Decodes into a caller-owned int array. The dirty region is flattened with toIntArray, and a
     * null region is passed to native as null rather than as an empty array.
     */
    @Override
    public boolean H264ToArgb(
            final byte[] baH264NalusIn,
            final int iH264NalusLength,
            final int[] iaArgbImage,
            final Region dirtyRects,
            final String strDumpYuvFile,
            final String strDumpArgbFile) {

        // The detailed string is only built when this level is enabled, because the concatenation
        // is paid on every frame. The closing log below is not guarded.
        if (LogHelper.shouldLog(4, 8589934592L)) {
            LogHelper.info(8589934592L, "H264ToArgb() - top. baH264NalusIn length: " + ((baH264NalusIn == null) ? "(null)" : Integer.valueOf(baH264NalusIn.length)) + ", iH264NalusLength: " + iH264NalusLength + ", iaArgbImage length:" + ((iaArgbImage != null) ? iaArgbImage.length : "(null)") + ", strDumpYuvFile: " + strDumpYuvFile + ", strDumpArgbFile: " + strDumpArgbFile);
        }
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "H264ToArgb() - H264 Decoder is not running");
            return false;
        }
        final boolean bResult = NativeH264ToArgbIntArray(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, iaArgbImage, (dirtyRects == null) ? null : dirtyRects.toIntArray(), strDumpYuvFile, strDumpArgbFile);
        LogHelper.info(8589934592L, "H264ToArgb() - bottom.  Returning " + bResult);
        return bResult;
    }

    /**
     * Neither this class nor the H264ToArgb and YuvToArgb methods check the dump file names, so
     * the answer does not depend on device or state.
     */
    @Override
    public boolean CanDumpImagesToFile() {
        return true;
    }

    /**
     * Reading iaToDump.length means a null array throws NullPointerException here instead of
     * returning false. An empty array gives a count of 0, which the four-argument overload rejects
     * with false.
     */
    public static boolean DumpIntArrayToFile(final int[] iaToDump, final String strDumpFile) {
        return DumpIntArrayToFile(iaToDump, 0, iaToDump.length, strDumpFile);
    }

    /**
     * Dumps the whole capacity regardless of the buffer's position or limit. As with the array
     * overload, a null buffer throws before reaching the null check.
     */
    public static boolean DumpIntBufferToFile(final IntBuffer aToDump, final String strDumpFile) {
        return DumpIntBufferToFile(aToDump, 0, aToDump.capacity(), strDumpFile);
    }

    /**
     * Library names passed to System.loadLibrary in array order. Returning null or an empty array
     * makes LoadNativeLibsIfNecessary mark this instance ERROR, so it can never start.
     */
    protected abstract String[] GetNativeCodeSharedLibs();

    protected abstract String GetNativeLibId();

    /**
     * The holder is cleared first so that any early return leaves it null. Only the RENDERED and
     * ERROR results are produced by this method.
     */
    @Override
    public H264ToArgbDecoder.RenderResult H264ToYuv(final byte[] baH264NalusIn, final int iH264NalusLength, final byte[] baYuvImage, final Region dirtyRects, final ObjectHolder oResultDetailsOut, final String strDumpYuvFile, final IH264ToYuvDecoder.DecodingDetails oDecodingDetailsOut) {
        if (oResultDetailsOut != null) {
            oResultDetailsOut.setValue(null);
        }
        if (LogHelper.shouldLog(4, 8589934592L)) {
            LogHelper.info(8589934592L, "H264ToYuv() - top. baH264NalusIn length: " + ((baH264NalusIn == null) ? "(null)" : Integer.valueOf(baH264NalusIn.length)) + ", iH264NalusLength: " + iH264NalusLength + ", baYuvImage length:" + ((baYuvImage != null) ? baYuvImage.length : "(null)") + ", strDumpYuvFile: " + strDumpYuvFile);
        }
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "H264ToYuv() - H264 Decoder is not running");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }
        // In this byte-array overload the dirty region is not passed to native code. It reaches
        // the caller only through oResultDetailsOut.
        final boolean bNativeResult = NativeH264ToYuvByteArray(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, baYuvImage, strDumpYuvFile, oDecodingDetailsOut);
        H264ToArgbDecoder.RenderResult eResultToReport;
        if (bNativeResult) {
            eResultToReport = H264ToArgbDecoder.RenderResult.RENDERED;
        } else {
            eResultToReport = H264ToArgbDecoder.RenderResult.ERROR;
        }
        // On success the holder receives the caller's own Region object unchanged, not a copy made
        // by native decoding.
        if (eResultToReport == H264ToArgbDecoder.RenderResult.RENDERED && oResultDetailsOut != null) {
            oResultDetailsOut.setValue(dirtyRects);
        }
        LogHelper.info(8589934592L, "H264ToYuv() - bottom.  Returning " + eResultToReport);
        return eResultToReport;
    }

    /**
     * The checks run before the library load, so bad arguments never trigger a load attempt. For
     * example, start 10 and count 5 on a 12-element array give 15 > 12 and return false.
     */
    public static boolean DumpIntArrayToFile(final int[] iaToDump, final int iStartIndex, final int iCount, final String strDumpFile) {
        if (iaToDump == null) {
            LogHelper.warn(8589934592L, "DumpIntArrayToFile - invalid parameter");
            return false;
        }
        if (iStartIndex < 0) {
            LogHelper.warn(8589934592L, "DumpIntArrayToFile - invalid parameter");
            return false;
        }
        if (iCount <= 0) {
            LogHelper.warn(8589934592L, "DumpIntArrayToFile - invalid parameter");
            return false;
        }
        if (iStartIndex + iCount > iaToDump.length) {
            LogHelper.warn(8589934592L, "DumpIntArrayToFile - invalid parameter");
            return false;
        }
        if (strDumpFile == null || strDumpFile.length() == 0) {
            LogHelper.warn(8589934592L, "DumpIntArrayToFile - invalid parameter");
            return false;
        }
        // If the library has already failed once, this returns false at once without a new load
        // attempt.
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeDumpIntArrayToFile(iaToDump, iStartIndex, iCount, strDumpFile);
    }

    /**
     * Same flow as the int-array overload, but the destination is an IntBuffer, and the log shows
     * its capacity rather than a length.
     */
    @Override
    public boolean H264ToArgb(
            final byte[] baH264NalusIn,
            final int iH264NalusLength,
            final IntBuffer bbArgbImage,
            final Region dirtyRects,
            final String strDumpYuvFile,
            final String strDumpArgbFile) {

        if (LogHelper.shouldLog(4, 8589934592L)) {
            LogHelper.info(8589934592L, "H264ToArgb() (ByteBuffer) - top. baH264NalusIn length: " + ((baH264NalusIn == null) ? "(null)" : Integer.valueOf(baH264NalusIn.length)) + ", iH264NalusLength: " + iH264NalusLength + ", bbArgbImage capacity:" + ((bbArgbImage != null) ? bbArgbImage.capacity() : "(null)") + ", strDumpYuvFile: " + strDumpYuvFile + ", strDumpArgbFile: " + strDumpArgbFile);
        }
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "H264ToArgb() (ByteBuffer) - H264 Decoder is not running");
            return false;
        }
        final boolean bResult = NativeH264ToArgbIntBuffer(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, bbArgbImage, (dirtyRects == null) ? null : dirtyRects.toIntArray(), strDumpYuvFile, strDumpArgbFile);
        LogHelper.info(8589934592L, "H264ToArgb() (ByteBuffer)- bottom.  Returning " + bResult);
        return bResult;
    }

    /**
     * Unlike the byte-array overload, this one passes the flattened dirty rects to native code. It
     * also logs the decoding details after native code has filled them in.
     */
    @Override
    public H264ToArgbDecoder.RenderResult H264ToYuv(final byte[] baH264NalusIn, final int iH264NalusLength, final ByteBuffer bbYuvPixels, final Region dirtyRects, final ObjectHolder oResultDetailsOut, final String strDumpYuvFile, final IH264ToYuvDecoder.DecodingDetails oDecodingDetailsOut) {
        if (oResultDetailsOut != null) {
            oResultDetailsOut.setValue(null);
        }
        if (LogHelper.shouldLog(4, 8589934592L)) {
            LogHelper.info(8589934592L, "H264ToYuv() (ByteBuffer) - top. baH264NalusIn length: " + ((baH264NalusIn == null) ? "(null)" : Integer.valueOf(baH264NalusIn.length)) + ", iH264NalusLength: " + iH264NalusLength + ", bbYuvPixels capacity:" + ((bbYuvPixels != null) ? bbYuvPixels.capacity() : "(null)") + ", strDumpYuvFile: " + strDumpYuvFile);
        }
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "H264ToYuv() (ByteBuffer) - H264 Decoder is not running");
            return H264ToArgbDecoder.RenderResult.ERROR;
        }
        final boolean bNativeResult = NativeH264ToYuvByteBuffer(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, bbYuvPixels, (dirtyRects == null) ? null : dirtyRects.toIntArray(), strDumpYuvFile, oDecodingDetailsOut);
        H264ToArgbDecoder.RenderResult eResultToReport;
        if (bNativeResult) {
            eResultToReport = H264ToArgbDecoder.RenderResult.RENDERED;
        } else {
            eResultToReport = H264ToArgbDecoder.RenderResult.ERROR;
        }
        if (eResultToReport == H264ToArgbDecoder.RenderResult.RENDERED && oResultDetailsOut != null) {
            oResultDetailsOut.setValue(dirtyRects);
        }
        LogHelper.info(8589934592L, "H264ToYuv() - bottom.  Returning " + eResultToReport);
        // Stride and pixel arrangement are read only after the native call, because that call is
        // what fills oDecodingDetailsOut.
        if (oDecodingDetailsOut != null) {
            LogHelper.info(8589934592L, "H264ToYuv() - bottom.  Decoding details: iStride = " + oDecodingDetailsOut.getiStride() + ", ePixelArrangement = " + oDecodingDetailsOut.getIePixelArrangement());
        }
        return eResultToReport;
    }

    public static native boolean NativeFillRect(IntBuffer p0, int p1, int p2, int p3, int p4, int p5, int p6);

    private static native boolean NativeTempRop3PixelsDirectSrcRop(IntBuffer p0, int[] p1, int p2, int p3, int p4, int p5, int p6, int p7);

    private static native boolean NativeSetAlphaHigh(int[] p0, int p1, int p2, char p3);

    private static native boolean NativeCopyRgbaImageRects(int[] p0, int[] p1, int p2, int[] p3);

    private static native boolean NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(int[] p0, IntBuffer p1, int p2, int[] p3, int p4);

    private static native boolean NativeCopyRgbaImageRectsIntBuffers(IntBuffer p0, IntBuffer p1, int p2, int[] p3);

    private static native boolean NativeDumpIntArrayToFile(int[] p0, int p1, int p2, String p3);

    private static native boolean NativeDumpIntBufferToFile(IntBuffer p0, int p1, int p2, String p3);

    /**
     * Three-state lazy load. LOADED returns at once, ERROR returns false without retrying, and
     * NOT_LOADED tries once and records the outcome. Catching Throwable also covers
     * UnsatisfiedLinkError from a missing library.
     */
    private static boolean LoadNativeGraphicsUtilsLibIfNecessary() {
        if (NativeGraphicsLibBase.m_eNativeGraphicsUtilsLoaded == NativeLibraryState.LOADED) {
            return true;
        }
        if (NativeGraphicsLibBase.m_eNativeGraphicsUtilsLoaded == NativeLibraryState.ERROR) {
            LogHelper.warn(8589934592L, "Native Graphics Utils lib could not be loaded");
            return false;
        }
        try {
            System.loadLibrary("NativeGraphicsUtils");
        } catch (Throwable e) {
            LogHelper.errorWithThrowable(8589934592L, "An exception was thrown when loading library \"NativeGraphicsUtils\":", e);
            NativeGraphicsLibBase.m_eNativeGraphicsUtilsLoaded = NativeLibraryState.ERROR;
            return false;
        }
        NativeGraphicsLibBase.m_eNativeGraphicsUtilsLoaded = NativeLibraryState.LOADED;
        return true;
    }

    /**
     * The long first argument of each Native hook receives m_lNativeH264DecodingContext or
     * m_lNativeCscContext. The wrappers call a hook only after checking that handle is nonzero.
     * The exception is NativeSetCsc, whose second handle may be 0.
     */
    protected abstract boolean NativeH264ToArgbIntArray(final long p0, final byte[] p1, final int p2, final int[] p3, final int[] p4, final String p5, final String p6);

    protected abstract boolean NativeH264ToArgbIntBuffer(final long p0, final byte[] p1, final int p2, final IntBuffer p3, final int[] p4, final String p5, final String p6);

    protected abstract boolean NativeH264ToYuvByteArray(final long p0, final byte[] p1, final int p2, final byte[] p3, final String p4, final IH264ToYuvDecoder.DecodingDetails p5);

    protected abstract boolean NativeH264ToYuvByteBuffer(final long p0, final byte[] p1, final int p2, final ByteBuffer p3, final int[] p4, final String p5, final IH264ToYuvDecoder.DecodingDetails p6);

    protected abstract boolean NativeSetCsc(final long p0, final long p1);

    /**
     * Returns the new converter handle, and 0 means failure. It receives the width, height, the
     * level from GetLoggingLevelForNativeCode and the fixed string "Receiver".
     */
    protected abstract long NativeStartCsc(final int p0, final int p1, final int p2, final String p3);

    protected abstract long NativeStartH264Decoding(final int p0, final int p1, final int p2, final String p3);

    protected abstract void NativeStopCsc(final long p0);

    protected abstract void NativeStopH264Decoding(final long p0);

    protected abstract boolean NativeYuvToArgb(final long p0, final byte[] p1, final int[] p2, final int[] p3, final String p4);

    /**
     * Only the array is checked here. iStartIndex and iCount go to native code without the range
     * checks that DumpIntArrayToFile applies.
     */
    public static boolean SetAlphaHigh(final int[] iaToSet, final int iStartIndex, final int iCount, final char chAlpha) {
        if (iaToSet == null) {
            LogHelper.warn(8589934592L, "SetAlphaHigh - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeSetAlphaHigh(iaToSet, iStartIndex, iCount, chAlpha);
    }

    /**
     * Does no argument checks of its own. The only way it returns false without reaching native
     * code is a failed library load.
     */
    public static boolean TempRop3PixelsDirectSrcRop(final IntBuffer aimgDst, final int[] aimgSrc, final int iSrcW, final int iSrcH, final int iLeft, final int iTop, final int nRop3, final int nKeepAlphaBits) {
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeTempRop3PixelsDirectSrcRop(aimgDst, aimgSrc, iSrcW, iSrcH, iLeft, iTop, nRop3, nKeepAlphaBits);
    }

    /**
     * The single Rect is packed into the shared scratch array as left, top, right, bottom. For
     * example, Rect(0, 0, 640, 480) is sent as {0, 0, 640, 480} to the same native call
     * CopyRgbaImageRectsAlpha uses.
     */
    public static boolean CopyRgbaImageRectAlpha(final int[] iaSrc, final IntBuffer bbDst, final int iDstStride,
                                                 final Rect oRect, final int nAlpha) {
        if (iaSrc == null || bbDst == null || oRect == null) {
            LogHelper.warn(8589934592L, "CopyRgbaImage - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        // The library is loaded before the scratch array is written, so a load failure leaves the
        // previous contents untouched.
        NativeGraphicsLibBase.mf_aiRectScratch[0] = oRect.left;
        NativeGraphicsLibBase.mf_aiRectScratch[1] = oRect.top;
        NativeGraphicsLibBase.mf_aiRectScratch[2] = oRect.right;
        NativeGraphicsLibBase.mf_aiRectScratch[3] = oRect.bottom;
        return NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(iaSrc, bbDst, iDstStride,
                NativeGraphicsLibBase.mf_aiRectScratch, nAlpha);
    }

    /**
     * Copies between two int arrays. A null region reaches native code as null, while a null
     * source or destination fails before any library load.
     */
    public static boolean CopyRgbaImageRects(final int[] iaSrc, final int[] iaDst, final int iDstStride, final Region oDirtyRects) {
        if (iaSrc == null || iaDst == null) {
            LogHelper.warn(8589934592L, "CopyRgbaImage - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeCopyRgbaImageRects(iaSrc, iaDst, iDstStride, (oDirtyRects == null) ? null : oDirtyRects.toIntArray());
    }

    /**
     * Same destination and alpha handling as CopyRgbaImageRectAlpha, but it takes any number of
     * rectangles from a Region instead of one Rect.
     */
    public static boolean CopyRgbaImageRectsAlpha(final int[] iaSrc, final IntBuffer bbDst, final int iDstStride, final Region oDirtyRects, final int nAlpha) {
        if (iaSrc == null || bbDst == null) {
            LogHelper.warn(8589934592L, "CopyRgbaImage - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(iaSrc, bbDst, iDstStride, (oDirtyRects == null) ? null : oDirtyRects.toIntArray(), nAlpha);
    }

    /**
     * The buffer-to-buffer variant. The source stride is not passed, and only iDstStride is given
     * to native code.
     */
    public static boolean CopyRgbaImageRectsIntBuffers(final IntBuffer bbSrc, final IntBuffer bbDst, final int iDstStride, final Region oDirtyRects) {
        if (bbSrc == null || bbDst == null) {
            LogHelper.warn(8589934592L, "CopyRgbaImage - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeCopyRgbaImageRectsIntBuffers(bbSrc, bbDst, iDstStride, (oDirtyRects == null) ? null : oDirtyRects.toIntArray());
    }

    /**
     * Links this decoder to another object's converter so decoding can produce ARGB in one step.
     * Any NativeGraphicsLibBase is accepted, not only the same subclass. The other object's handle
     * is passed as is, which is 0 if its StartCsc was never called.
     */
    @Override
    public boolean SetCsc(final IYuvToArgbColorSpaceConverter oCscToUse) {
        LogHelper.info(8589934592L, "SetCsc() - top");
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "SetCsc() - H264 Decoder is not running");
            return false;
        }
        if (!(oCscToUse instanceof NativeGraphicsLibBase)) {
            LogHelper.warn(8589934592L, "SetCsc() - The provided Color space converter cannot be used for one-step H264 ----> ARGB decoding");
            return false;
        }
        final NativeGraphicsLibBase oGraphicsLib = (NativeGraphicsLibBase) oCscToUse;
        final boolean bResult = NativeSetCsc(m_lNativeH264DecodingContext, oGraphicsLib.m_lNativeCscContext);
        LogHelper.info(8589934592L, "SetCsc() - bottom.  Returning " + bResult);
        return bResult;
    }

    /**
     * Bounds are checked against capacity, not against the buffer's limit or position. For
     * example, start 0 and count 100 on a capacity of 100 passes the check.
     */
    public static boolean DumpIntBufferToFile(final IntBuffer aToDump, final int iStartIndex, final int iCount, final String strDumpFile) {
        if (aToDump == null) {
            LogHelper.warn(8589934592L, "DumpIntBufferToFile - invalid parameter");
            return false;
        }
        if (iStartIndex < 0) {
            LogHelper.warn(8589934592L, "DumpIntBufferToFile - invalid parameter");
            return false;
        }
        if (iCount <= 0) {
            LogHelper.warn(8589934592L, "DumpIntBufferToFile - invalid parameter");
            return false;
        }
        if (iStartIndex + iCount > aToDump.capacity()) {
            LogHelper.warn(8589934592L, "DumpIntBufferToFile - invalid parameter");
            return false;
        }
        if (strDumpFile == null || strDumpFile.length() == 0) {
            LogHelper.warn(8589934592L, "DumpIntBufferToFile - invalid parameter");
            return false;
        }
        if (!LoadNativeGraphicsUtilsLibIfNecessary()) {
            return false;
        }
        return NativeDumpIntBufferToFile(aToDump, iStartIndex, iCount, strDumpFile);
    }

    /**
     * A helper library that fails to load makes this return false, so a load failure looks the
     * same as "not ARM". The other Device* queries below work the same way.
     */
    protected static boolean DeviceIsArm() {
        if (!LoadCpuFeatureHelperLibIfNecessary()) {
            return false;
        }
        return CPUFeatureHelper.isARM();
    }

    protected static boolean DeviceIsArmV7Neon() {
        if (!LoadCpuFeatureHelperLibIfNecessary()) {
            return false;
        }
        return CPUFeatureHelper.isARMv7Neon();
    }


    static boolean isH264FullscreenSupported() {
        // The feature flag only applies while no session-sharing multi-window is active; otherwise fall back to the CPU check
        if (FeatureFlags.getInstance().getBoolean("hdx-52329-fullscreen-h264", Boolean.FALSE)
                && !TwiWindowManager.isSessionSharingAppMultiWindowActive()) {
            return true;
        }
        // Because && short-circuits, isARMv7 is called only after the helper library has loaded,
        // and a load failure gives false.
        return LoadCpuFeatureHelperLibIfNecessary() && CPUFeatureHelper.isARMv7();

    }

    protected static boolean DeviceIsMips() {
        if (!LoadCpuFeatureHelperLibIfNecessary()) {
            return false;
        }
        return CPUFeatureHelper.isMIPS();
    }

    protected static boolean DeviceIsX86() {
        if (!LoadCpuFeatureHelperLibIfNecessary()) {
            return false;
        }
        return CPUFeatureHelper.isX86();
    }

    /**
     * When trace is off for this category, native code always gets the fixed value 8. Otherwise it
     * gets the current global level from LogHelper.
     */
    private static int GetLoggingLevelForNativeCode() {
        if (!LogHelper.isTraceEnabled(8589934592L)) {
            return 8;
        }
        return LogHelper.getLevel();
    }

    /**
     * Same three-state load as LoadNativeGraphicsUtilsLibIfNecessary, applied to cpufeatureshelper
     * and m_eCpuFeatureHelperLoaded.
     */
    private static boolean LoadCpuFeatureHelperLibIfNecessary() {
        if (NativeGraphicsLibBase.m_eCpuFeatureHelperLoaded == NativeLibraryState.LOADED) {
            return true;
        }
        if (NativeGraphicsLibBase.m_eCpuFeatureHelperLoaded == NativeLibraryState.ERROR) {
            LogHelper.warn(8589934592L, "CPU feature helper lib could not be loaded");
            return false;
        }
        try {
            System.loadLibrary("cpufeatureshelper");
        } catch (Throwable e) {
            LogHelper.errorWithThrowable(8589934592L,
                    "Aan exception was thrown when loading library \"cpufeaturehelper\":", e
            );
            NativeGraphicsLibBase.m_eCpuFeatureHelperLoaded = NativeLibraryState.ERROR;
            return false;
        }
        NativeGraphicsLibBase.m_eCpuFeatureHelperLoaded = NativeLibraryState.LOADED;
        return true;
    }

    /**
     * Runs its body at most once per instance, because any state other than NOT_LOADED returns at
     * once. Libraries load in order and loading stops at the first failure. For example, with
     * {"a", "b"} where "b" fails, "a" stays loaded in the process but the state becomes ERROR.
     */
    private void LoadNativeLibsIfNecessary() {
        if (m_eNativeImplLibsLoaded != NativeLibraryState.NOT_LOADED) {
            return;
        }
        final String[] astrNativeLibs = GetNativeCodeSharedLibs();
        if (astrNativeLibs == null || astrNativeLibs.length < 1) {
            LogHelper.debug(8589934592L, "LoadNativeLibs() - this native graphics library has no shared libraries to load?");
            m_eNativeImplLibsLoaded = NativeLibraryState.ERROR;
            return;
        }
        // Declared outside the try block so the catch can name the library that failed.
        String strLibToLoad = null;
        try {
            for (final String astrNativeLib : astrNativeLibs) {
                strLibToLoad = astrNativeLib;
                LogHelper.debug(8589934592L, "LoadNativeLibs() - Attempting to load shared library \"" + astrNativeLib + "\"...");
                System.loadLibrary(strLibToLoad);
                LogHelper.debug(8589934592L, "LoadNativeLibs() - Shared library \"" + astrNativeLib + "\" loaded successfully");
            }
        } catch (Throwable e) {
            LogHelper.errorWithThrowable(8589934592L, "LoadNativeLibs() - Caught an exception attempting to load shared library \"" + strLibToLoad + "\"", e);
            m_eNativeImplLibsLoaded = NativeLibraryState.ERROR;
            return;
        }
        m_eNativeImplLibsLoaded = NativeLibraryState.LOADED;
    }

    /**
     * Rejects a second start without stopping the first. A library load that ends in ERROR leaves
     * the handle at 0, which falls through to the false return below.
     */
    @Override
    public boolean StartCsc(final int iWidth, final int iHeight) {
        LogHelper.info(8589934592L, "StartCsc() - top.  iWidth: " + iWidth + ", iHeight: " + iHeight);
        if (m_lNativeCscContext != 0) {
            LogHelper.warn(8589934592L, "StartCsc() - Color-space converter has already been started");
            return false;
        }
        // The device and resolution check runs before any library load, so an unsupported size
        // never loads native code.
        if (!SupportsCscOnThisDevice(null, iWidth, iHeight)) {
            LogHelper.warn(8589934592L, "StartCsc() - This native graphics library does not support color-space conversion on this device at resolution " + iWidth + ", " + iHeight);
            return false;
        }
        LoadNativeLibsIfNecessary();
        if (m_eNativeImplLibsLoaded == NativeLibraryState.LOADED) {
            m_lNativeCscContext = NativeStartCsc(iWidth, iHeight, GetLoggingLevelForNativeCode(), "Receiver");
        }
        if (m_lNativeCscContext == 0) {
            LogHelper.error(8589934592L, "StartCsc() bottom - returning false");
            return false;
        }
        LogHelper.info(8589934592L, "StartCsc() bottom - returning true");
        return true;
    }

    /**
     * Same order as StartCsc: refuse if already running, check support, load libraries, then
     * accept only a nonzero handle.
     */
    @Override
    public boolean StartH264Decoding(final int iWidth, final int iHeight) {
        LogHelper.info(8589934592L, "StartH264Decoding() - top.  iWidth: " + iWidth + ", iHeight: " + iHeight);
        if (m_lNativeH264DecodingContext != 0) {
            LogHelper.warn(8589934592L, "StartH264Decoding() - the H264 decoder is already running.");
            return false;
        }
        // The support check is called with -1 and null for its first and last arguments. Only
        // width and height come from the caller.
        if (!SupportsH264DecodingOnThisDevice(-1, iWidth, iHeight, null)) {
            LogHelper.warn(8589934592L, "StartH264Decoding() - This native graphics library does not support H264 decoding on this device at resolution " + iWidth + ", " + iHeight);
            return false;
        }
        LoadNativeLibsIfNecessary();
        if (m_eNativeImplLibsLoaded == NativeLibraryState.LOADED) {
            m_lNativeH264DecodingContext = NativeStartH264Decoding(iWidth, iHeight, GetLoggingLevelForNativeCode(), "Receiver");
        }
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.error(8589934592L, "StartH264Decoding() bottom - returning false");
            return false;
        }
        LogHelper.info(8589934592L, "StartH264Decoding() bottom - returning true");
        return true;
    }

    /**
     * Resetting the handle to 0 makes later YuvToArgb and StopCsc calls see the converter as
     * stopped, so the handle is never passed to NativeStopCsc twice. A decoder given this handle
     * through SetCsc is not told.
     */
    @Override
    public void StopCsc() {
        LogHelper.info(8589934592L, "StopCsc() - top");
        if (m_lNativeCscContext == 0) {
            LogHelper.warn(8589934592L, "StopCsc() - top.  Color-space converter is not running");
            return;
        }
        NativeStopCsc(m_lNativeCscContext);
        m_lNativeCscContext = 0;
        LogHelper.info(8589934592L, "StopCsc() - bottom");
    }

    /**
     * Resetting the handle to 0 after NativeStopH264Decoding makes every decode method, SetCsc and
     * a repeated stop treat the decoder as not running.
     */
    @Override
    public void StopH264Decoding() {
        LogHelper.info(8589934592L, "StopH264Decoding() - top");
        if (m_lNativeH264DecodingContext == 0) {
            LogHelper.warn(8589934592L, "StopH264Decoding() - H264 Decoder is not running");
            return;
        }
        NativeStopH264Decoding(m_lNativeH264DecodingContext);
        m_lNativeH264DecodingContext = 0;
        LogHelper.info(8589934592L, "StopH264Decoding() - bottom");
    }

    /**
     * Needs a started converter. The dirty region is flattened as in the decode methods, and its
     * full details are formatted for the log only when that level is enabled.
     */
    @Override
    public boolean YuvToArgb(final byte[] baYuvImage, final int[] iaArgbImage, final Region dirtyRects, final String strDumpArgbFile) {
        if (LogHelper.shouldLog(4, 8589934592L)) {
            LogHelper.info(8589934592L, "YuvToArgb() - top.  baYuvImage length:" + ((baYuvImage == null) ? "(null)" : Integer.valueOf(baYuvImage.length)) + ", iaArgbImage length:" + ((iaArgbImage == null) ? "(null)" : Integer.valueOf(iaArgbImage.length)) + ", dirtyRects: " + ((dirtyRects == null) ? "(null)" : dirtyRects.toStringDetails(true)) + ", strDumpArgbFile: " + strDumpArgbFile);
        }
        if (m_lNativeCscContext == 0) {
            LogHelper.error(8589934592L, "YuvToArgb() -  Color-space converter is not running");
            return false;
        }
        final boolean bResult = NativeYuvToArgb(m_lNativeCscContext, baYuvImage, iaArgbImage, (dirtyRects == null) ? null : dirtyRects.toIntArray(), strDumpArgbFile);
        LogHelper.info(8589934592L, "YuvToArgb() - bottom.  Returning " + bResult);
        return bResult;
    }
}
