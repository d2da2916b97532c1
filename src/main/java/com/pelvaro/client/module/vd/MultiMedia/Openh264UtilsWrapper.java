/*
 * Encodes I420 webcam frames into H.264 with an Android MediaCodec AVC encoder. createEncoder
 * releases any earlier encoder, configures a new one and returns a handle. encode looks up the
 * codec by that handle, copies one frame into the codec's input image, then drains all output that
 * is ready. The codec-config buffer (SPS/PPS) is kept in mConfig and prepended to each key frame,
 * so a decoder can start from any key frame. Both public methods are synchronized because they
 * share the map, the frame counter and the stored config.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * H.264 encoder of the webcam player: turns I420 frames into H.264 Annex B data, each key frame led by
 * the stream's SPS/PPS. Encoders are reached by the handle that createEncoder returns; this wrapper
 * keeps one encoder at a time, so a new one releases the previous.
 */
class Openh264UtilsWrapper
{
    private static final String TAG = "MMA: H264Encoder";
    /**
     * Limits the wait for a free input buffer to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private final Map<Long, MediaCodec> mEncoders = new HashMap<Long, MediaCodec>();
    /**
     * Handles start at 1, so a handle of 0, which signals a failed create, never matches an
     * encoder.
     */
    private long mNextHandle = 1;
    private byte[] mConfig = new byte[0];
    private long mFrameCount = 0;
    /**
     * Used as the divisor for presentation timestamps, and kept at 1 or more so the division is
     * never by zero.
     */
    private int mFrameRate = 1;

    public synchronized long createEncoder(int width, int height, int frameRate, int bitRate)
    {
        releaseEncoders();
        try
        {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Requests a key frame every second, and with it a repeat of the stored SPS/PPS.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mFrameRate = Math.max(frameRate, 1);
            mFrameCount = 0;
            // Config from the previous encoder must not lead this encoder's key frames.
            mConfig = new byte[0];
            long handle = mNextHandle++;
            mEncoders.put(handle, codec);
            return handle;
        }
        catch (IOException | RuntimeException e)
        {
            LogFacade.logError(TAG, "createEncoder failed: " + e);
            // When creation fails, the old encoders are already released, so encode with any
            // handle returns null.
            return 0;
        }
    }

    /**
     * Encodes one I420 frame (Y plane, then U, then V); returns the H.264 data the encoder has ready,
     * or null when the handle is unknown or nothing came out yet.
     */
    public synchronized byte[] encode(long handle, byte[] i420, int width, int height)
    {
        MediaCodec codec = mEncoders.get(handle);
        if (codec == null)
        {
            return null;
        }
        // When no input buffer frees up in time, the frame is dropped, but the output that is
        // ready is still drained.
        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0)
        {
            Image image = codec.getInputImage(inIndex);
            // The I420 layout is a full-size Y plane, then U and V at a quarter of that size each.
            // At 640x480, Y is 307200 bytes, U starts at 307200, V at 384000, and the frame totals
            // 460800 bytes.
            int ySize = width * height;
            copyPlane(i420, 0, width, height, image.getPlanes()[0]);
            copyPlane(i420, ySize, width / 2, height / 2, image.getPlanes()[1]);
            copyPlane(i420, ySize + ySize / 4, width / 2, height / 2, image.getPlanes()[2]);
            // Frame n is stamped n * 1000000 / frameRate microseconds, so at 30 fps frame 3 is due
            // at 100000 us.
            codec.queueInputBuffer(inIndex, 0, ySize * 3 / 2, mFrameCount++ * 1000000L / mFrameRate, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // Polls without waiting and stops once the codec has nothing more. Other negative codes,
        // such as a format change, are skipped.
        while ((outIndex = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            if (outIndex < 0)
            {
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(outIndex);
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(data);
            codec.releaseOutputBuffer(outIndex, false);
            // Config data is stored for later key frames and is not returned itself.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            {
                mConfig = data;
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
            {
                out.write(mConfig, 0, mConfig.length);
            }
            out.write(data, 0, data.length);
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    /**
     * Writes each sample at row * rowStride + col * pixelStride, so it fills both a planar image
     * (pixel stride 1) and an interleaved chroma plane (pixel stride 2).
     */
    private static void copyPlane(byte[] src, int offset, int width, int height, Image.Plane plane)
    {
        ByteBuffer dst = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                dst.put(row * rowStride + col * pixelStride, src[offset + row * width + col]);
            }
        }
    }

    /**
     * Each codec is stopped before it is released, and the map is emptied so that stale handles
     * find nothing.
     */
    private void releaseEncoders()
    {
        for (MediaCodec codec : mEncoders.values())
        {
            codec.stop();
            codec.release();
        }
        mEncoders.clear();
    }
}
