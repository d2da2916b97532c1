// Stand-in for the old gdx-audio VorbisDecoder (com.badlogic.gdx.audio.io; not in the served libGDX 1.x), as the
// audio virtual channel calls it: an Ogg Vorbis stream decoded from the ring buffer the channel writes into,
// handing on to JOrbis (org.jcraft:jorbis). a(int) moves the writer's head, readSamplesV5 blocks until it can
// return interleaved 16-bit samples, forceClose ends a blocked read, b() releases the decoder. Used by
// VorbisAudioDecoder and the audio channel's CanLoad.
package com.badlogic.gdx.audio.io;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.nio.ByteBuffer;

public class VorbisDecoder {
    private static final int CHUNK = 4096;

    /** The handle readSamplesV5 is called with; one decoder, one handle. */
    public final long a;

    private final ByteBuffer ring;
    private final int capacity;
    private int readPosition;
    private int writePosition;
    private boolean closed;

    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private final DspState dsp = new DspState();
    private Block block;
    private boolean streamStarted;
    private int headersRead;
    private final float[][][] pcm = new float[1][][];
    private int[] pcmIndex;

    public VorbisDecoder(ByteBuffer ring, int writePosition, int capacity) {
        this.ring = ring;
        this.writePosition = writePosition;
        this.capacity = capacity;
        this.a = System.identityHashCode(this);
        sync.init();
        info.init();
        comment.init();
    }

    /** The decoder is plain Java, so it is always there. */
    public static boolean c() {
        return true;
    }

    /** The writer's new head in the ring. */
    public synchronized void a(int newWritePosition) {
        writePosition = newWritePosition;
        notifyAll();
    }

    public synchronized void forceClose() {
        closed = true;
        notifyAll();
    }

    public synchronized void b() {
        closed = true;
        stream.clear();
        if (block != null) {
            block.clear();
        }
        dsp.clear();
        info.clear();
        sync.clear();
    }

    /** Up to count interleaved samples into out; 0 or less once closed or at the end of the stream. */
    public int readSamplesV5(long handle, short[] out, int count) {
        while (true) {
            if (headersRead == 3) {
                int written = drainPcm(out, count);
                if (written > 0) {
                    return written;
                }
            }
            int state = nextPacket();
            if (state < 0) {
                return state;
            }
            if (headersRead < 3) {
                if (info.synthesis_headerin(comment, packet) < 0) {
                    return -1;
                }
                if (++headersRead == 3) {
                    dsp.synthesis_init(info);
                    block = new Block(dsp);
                    pcmIndex = new int[info.channels];
                }
            } else if (block.synthesis(packet) == 0) {
                dsp.synthesis_blockin(block);
            }
        }
    }

    private int drainPcm(short[] out, int count) {
        int channels = info.channels;
        int samples = dsp.synthesis_pcmout(pcm, pcmIndex);
        if (samples <= 0) {
            return 0;
        }
        int frames = Math.min(samples, count / channels);
        for (int ch = 0; ch < channels; ch++) {
            float[] data = pcm[0][ch];
            int base = pcmIndex[ch];
            for (int i = 0; i < frames; i++) {
                int value = (int) (data[base + i] * 32767f);
                out[i * channels + ch] = (short) Math.max(-32768, Math.min(32767, value));
            }
        }
        dsp.synthesis_read(frames);
        return frames * channels;
    }

    /** 1 with the next packet in packet, -1 once closed or the stream ended. */
    private int nextPacket() {
        while (true) {
            if (stream.packetout(packet) == 1) {
                return 1;
            }
            if (stream.e_o_s != 0) {
                return -1;
            }
            int pageState = sync.pageout(page);
            if (pageState == 1) {
                if (!streamStarted) {
                    stream.init(page.serialno());
                    streamStarted = true;
                }
                stream.pagein(page);
                continue;
            }
            if (!feed()) {
                return -1;
            }
        }
    }

    /** Copies the bytes the writer has added into the Ogg sync buffer, waiting for some; false once closed. */
    private synchronized boolean feed() {
        while (!closed && readPosition == writePosition) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        if (closed) {
            return false;
        }
        int available = (writePosition - readPosition + capacity) % capacity;
        int n = Math.min(available, CHUNK);
        int index = sync.buffer(n);
        for (int i = 0; i < n; i++) {
            sync.data[index + i] = ring.get((readPosition + i) % capacity);
        }
        sync.wrote(n);
        readPosition = (readPosition + n) % capacity;
        return true;
    }
}
