package com.pelvaro.graphics;

/**
 * Two buffers handed back and forth between a composing thread and a showing thread: a frame is
 * composed into one buffer while the other may be shown. A composed buffer is shown once; a newer
 * composition replaces it if it was not shown yet.
 * @param <T> the content of each buffer.
 */
public class DoubleBuffer<T>
{
    private enum State
    {
        FREE,
        COMPOSING,
        READY,
        SHOWING
    }

    public static final class SingleBuffer<T>
    {
        public final int m_iId;
        private final T m_content;
        private SingleBuffer<T> m_other;
        private State m_eState = State.FREE;

        private SingleBuffer(int iId, T content)
        {
            m_iId = iId;
            m_content = content;
        }

        public T GetContent()
        {
            return m_content;
        }

        public SingleBuffer<T> Other()
        {
            return m_other;
        }
    }

    private final SingleBuffer<T> m_buffer0;
    private final boolean m_bDropUnshownFrames;
    /** The buffer composed last, or null before the first composition. */
    private SingleBuffer<T> m_latest;

    /**
     * @param bDropUnshownFrames when the other buffer is being shown, compose again into the
     *                           latest buffer even if it was not shown yet, instead of waiting
     */
    public DoubleBuffer(T content0, T content1, boolean bDropUnshownFrames)
    {
        m_buffer0 = new SingleBuffer<>(0, content0);
        SingleBuffer<T> buffer1 = new SingleBuffer<>(1, content1);
        m_buffer0.m_other = buffer1;
        buffer1.m_other = m_buffer0;
        m_bDropUnshownFrames = bDropUnshownFrames;
    }

    /**
     * Blocks until a buffer may be composed into: the one not composed last, unless it is being
     * shown.
     */
    public synchronized SingleBuffer<T> GetBufferForComposition()
    {
        for (;;)
        {
            SingleBuffer<T> sb = m_latest == null ? m_buffer0 : m_latest.m_other;
            if (sb.m_eState == State.SHOWING && m_bDropUnshownFrames)
                sb = sb.m_other;
            if (sb.m_eState == State.COMPOSING)
                throw new IllegalStateException("A buffer is already being composed");
            if (sb.m_eState != State.SHOWING)
            {
                sb.m_eState = State.COMPOSING;
                return sb;
            }
            WaitUninterruptibly();
        }
    }

    public synchronized void ReleaseBufferForComposition(SingleBuffer<T> sb)
    {
        if (sb.m_eState != State.COMPOSING)
            throw new IllegalStateException("Buffer " + sb.m_iId + " is not being composed");
        sb.m_eState = State.READY;
        m_latest = sb;
        notifyAll();
    }

    /**
     * The last composed buffer if it was not shown yet; else null, or with bWait blocks until one
     * is composed.
     */
    public synchronized SingleBuffer<T> GetBufferForShowing(boolean bWait)
    {
        for (;;)
        {
            if (m_latest != null && m_latest.m_eState == State.READY)
            {
                m_latest.m_eState = State.SHOWING;
                return m_latest;
            }
            if (!bWait)
                return null;
            WaitUninterruptibly();
        }
    }

    public synchronized void ReleaseBufferForShowing(SingleBuffer<T> sb)
    {
        if (sb.m_eState != State.SHOWING)
            throw new IllegalStateException("Buffer " + sb.m_iId + " is not being shown");
        sb.m_eState = State.FREE;
        notifyAll();
    }

    private void WaitUninterruptibly()
    {
        try
        {
            wait();
        }
        catch (InterruptedException e)
        {
            // The loop around the wait checks the state again.
        }
    }
}
