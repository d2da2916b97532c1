/*
 * Plugs the CoreAVC native decoder into NativeGraphicsLibBase: it names the shared libraries,
 * reports the decoder and colour-conversion types, and declares the native decode and
 * colour-conversion entry points. The start methods return long handles, which the decode,
 * colour-conversion and stop methods take back. On the Java side, support is decided by a width
 * cap, the base class's fullscreen check and a device block list from the edge-case string. Row
 * stride is the width rounded up to 16 plus 64.
 */
package com.pelvaro.graphics;

import android.os.Build;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.util.LogFacade;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

public class NativeGraphicsCoreAvc extends NativeGraphicsLibBase {

  public NativeGraphicsCoreAvc() {
  }

  // Rounds the width up to a multiple of 16
  private int getDecodedWidth(int outputWidth) {
    return ((outputWidth + 15) & ~15);
  }

  @Override
  protected String[] GetNativeCodeSharedLibs() {
    return new String[] { "coreavc_sdk", "NativeGraphicsCoreAvc" };
  }

  @Override
  protected String GetNativeLibId() {
    return "CoreAvc";
  }

  @Override
  public boolean SupportsH264DecodingOnThisDevice(int h264Profile, int wfcWidth, int wfcHeight, List<String> perfTraceInfo) {
    // Checks run in order and only the first failing reason is added; perfTraceInfo may be null.
    // The profile and height arguments are not consulted.
    if (wfcWidth > 4064) {
      if (perfTraceInfo != null) {
        perfTraceInfo.add("CoreAVC: Width is greater than 4064");
      }
      return false;
    }
    
    // This is the same base-class check that SupportsCscOnThisDevice uses.
    if (!NativeGraphicsLibBase.isH264FullscreenSupported()) {
      if (perfTraceInfo != null) {
        perfTraceInfo.add("CoreAVC: ISA is not ArmV7");
      }
      return false;          
    }
    
    if (!isCoreAvcAllowedOnDevice()) {
      if (perfTraceInfo != null) {
        perfTraceInfo.add("CoreAVC: Not available on this device");
      }
      return false;         
    }
    
    return true;
  }

  @Override
  public H264ToArgbDecoder.H264DecoderType GetH264DecoderType() {
    return H264ToArgbDecoder.H264DecoderType.CORE_AVC;
  }

  @Override
  public int GetYuvHeightAllignment() {
    // The value is fixed at 2 for this decoder, whatever the frame size.
    return 2;
  }

  /**
   * Example: width 1366 gives a decoded width of 1376 and a stride of 1440.
   */
  @Override
  public int GetStride(int widthVal) {
    int decodedWidth = getDecodedWidth(widthVal);
    return decodedWidth + 64;
  }

  @Override
  public H264ToArgbDecoder.H264Csc GetH264CscType()
  {
    return H264ToArgbDecoder.H264Csc.CORE_AVC;
  }

  @Override
  protected native long NativeStartH264Decoding(int width, int height, int pixelFormatSupported, String cpuFeaturesAlias);

  @Override
  protected native boolean NativeSetCsc(long ctxtPtr, long cscCtxtPtr);

  @Override
  protected native long NativeStartCsc(int width, int height, int yuvPixelFormat, String cpuFeaturesAlias);

  @Override
  protected native void NativeStopH264Decoding(long ctxtPtr);

  @Override
  protected native void NativeStopCsc(long cscCtxtPtr);

  @Override
  protected native boolean NativeH264ToArgbIntBuffer(long ctxtPtr, byte[] frame, int length, IntBuffer rgbBuffer, int[] arrayOfWidthHeight, String cpuFeaturesAlias, String assemblyCodePresent);

  @Override
  protected native boolean NativeH264ToArgbIntArray(long ctxtPtr, byte[] frame, int length, int[] argbBuffer, int[] arrayOfWidthHeight, String cpuFeaturesAlias, String assemblyCodePresent);

  @Override
  protected native boolean NativeH264ToYuvByteBuffer(long ctxtPtr, byte[] frame, int length, ByteBuffer areaForDecodedYuv, int[] arrayOfWidthHeight, String cpuFeaturesAlias, IH264ToYuvDecoder.DecodingDetails mediaHeight);

  @Override
  protected native boolean NativeH264ToYuvByteArray(long ctxtPtr, byte[] frame, int length, byte[] out_decodedYuvBytes, String cpuFeaturesAlias, IH264ToYuvDecoder.DecodingDetails mediaHeight);

  @Override
  protected native boolean NativeYuvToArgb(long ctxtPtr, byte[] decodedYuvBytes, int[] argbBuffer, int[] arrayOfWidthHeight, String cpuFeaturesAlias);

  /**
   * A null decoder type is accepted just like CORE_AVC. The raw dimensions are ignored.
   */
  @Override
  public boolean SupportsCscOnThisDevice(H264ToArgbDecoder.H264DecoderType use, int rawWidth, int rawHeight)
  {
    return NativeGraphicsLibBase.isH264FullscreenSupported() && ((use == H264ToArgbDecoder.H264DecoderType.CORE_AVC) || (use == null));
  }

  /**
   * Edge cases are read as one string and matched on the ":BlockCoreAVC:" token. A blocked device
   * is logged with its build details on every call.
   */
  boolean isCoreAvcAllowedOnDevice() {
      // Devices listed in the edge cases as blocked must not use CoreAVC
      final String edgeCases = DeviceEdgeCase.getEdgeCases();
      final boolean blockCoreAvc = edgeCases.contains(":BlockCoreAVC:");
      if (blockCoreAvc) {
        LogFacade.logInfo("CoreAvcTest", "Detected device manufacturer is " + Build.MANUFACTURER + ", model is " + Build.MODEL
                                   + ", SDK version is " + Build.VERSION.SDK_INT + ", codename is " + Build.VERSION.CODENAME
                                   + ", forcing it NOT to use CoreAVC");
      }
      
    return !blockCoreAvc;
  }

}
