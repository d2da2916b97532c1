/*
 * Converts an Android MotionEvent into a chain of per-pointer touch records in viewport
 * coordinates, then writes the chain to the virtual stream as one command. Records are immutable,
 * and each one knows the length of the chain from itself to the end. send uses that length to size
 * the buffer exactly before serializing the chain recursively. NullMtVcTouchData marks "no data"
 * and is never sent.
 */
package com.pelvaro.client.module.vd.multitouch;

import android.view.MotionEvent;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public final class MtVcTouchData {
    /**
     * Record body size: x and y (2 bytes each), Time (4), ID (2), TouchState (2) and 2 zero bytes,
     * 14 in all.
     */
    private static final int DATA_SIZE = 14;

    private static int serialize(byte[] dataBuffer, int bufferOffset, int x, int y, int Time, int ID, int TouchState) {
        int newOffset = bufferOffset;

        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, x);
        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, y);
        newOffset = ArrayWriter.writeInt4(dataBuffer, newOffset, Time);
        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, ID);
        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, TouchState);
        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, 0);

        return newOffset;
    }

    /**
     * Sentinel compared by identity in send and toString; its count is 1, but it is never
     * serialized.
     */
    public final static MtVcTouchData NullMtVcTouchData = new MtVcTouchData(0, 0, 0, 0, 0, null);

    private final int x;
    private final int y;
    private final int Time;
    private final int ID;
    private final int TouchState;
    private final MtVcTouchData m_nextElement;

    /**
     * Number of records from this one to the end of the chain; for a three-pointer event the head
     * has 3.
     */
    private final int m_noOfElements;

    private MtVcTouchData(int x, int y, int Time, int ID, int TouchState, MtVcTouchData nextElement) {
        super();
        this.x = x;
        this.y = y;
        this.Time = Time;
        this.ID = ID;
        this.TouchState = TouchState;
        m_nextElement = nextElement;
        m_noOfElements = (nextElement != null) ? 1 + nextElement.m_noOfElements : 1;
    }

    /**
	 * The MtVcTouchData static method to convert the android events to MultiTouchVirtial data
	 * 
     */
    public static MtVcTouchData convertAndroidEventToTouchData(MotionEvent motion, ViewportInfo vportInfo) {
        // Records are built by prepending, so the chain runs in reverse pointer-index order:
        // pointers 0, 1, 2 serialize as 2, 1, 0.
        MtVcTouchData nextElement = null;

        // touch states: 0 = down, 1 = move, 2 = up
        final int actionMasked = motion.getActionMasked();
        final int mappedMajorAction;
        switch (actionMasked) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mappedMajorAction = 2;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // pointers other than the one going down or up keep moving
                mappedMajorAction = 1;
                break;
            case MotionEvent.ACTION_DOWN:
            default:
                mappedMajorAction = 0;
        }

        final int numPointers = motion.getPointerCount();
        // The action index singles out a pointer only for POINTER_DOWN and POINTER_UP; otherwise
        // every pointer gets the mapped action.
        final int activePointer = motion.getActionIndex();  // An index within numPointers
        
        for (int i = 0; i < numPointers; ++i) {
            final int currentAction;
            // Example: a second finger going down gives index 1 state 0 (down) and index 0 state 1
            // (move).
            if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && i == activePointer)
                currentAction = 0;
            else if (actionMasked == MotionEvent.ACTION_POINTER_UP && i == activePointer)
                currentAction = 2;
            else
                currentAction = mappedMajorAction;
            
            // Time is always written as 0.
            nextElement = new MtVcTouchData(vportInfo.convertDisplayPointToViewport(motion.getX(i), ViewportInfo.Axis.HORIZONTAL),
                                vportInfo.convertDisplayPointToViewport(motion.getY(i), ViewportInfo.Axis.VERTICAL),
                                0, motion.getPointerId(i), currentAction, nextElement);
        }

        // The chain is still null only if the event reports no pointers.
        return nextElement == null ? NullMtVcTouchData : nextElement;
    }

    public static void send(final VirtualStream vStream, final MtVcTouchData data) {
        if (vStream != null && data != NullMtVcTouchData) {
            // Sizes: the headers take 4 + 4 = 8 bytes and each record 8 + 14 = 22, so two pointers
            // give 8 + 44 = 52 bytes. The command header's byte count is this total, including
            // itself.
            final int header = MtVdCommandHeader.HEADER_SIZE + MtVcElementArrayHeader.HEADER_SIZE;
            final int payload = data.m_noOfElements * (MtVcElementHeader.HEADER_SIZE + DATA_SIZE);
            final int commandSize = header + payload;

            final byte[] dataBuffer = new byte[commandSize];

            int commandOffset = 0;
            commandOffset = MtVdCommandHeader.serialize(dataBuffer, commandOffset, commandSize, 129);
            commandOffset = MtVcElementArrayHeader.serialize(dataBuffer, commandOffset, data.m_noOfElements);

            // The returned offset is not needed, because the buffer was sized to end exactly where
            // the last record ends.
            data.serialize(dataBuffer, commandOffset);
            vStream.writeBytes(dataBuffer, 0, commandSize);
        }
    }

    private int serialize(byte[] dataBuffer, int bufferOffset) {
        int newOffset = bufferOffset;

        // Every record gets its own element header, claiming 22 bytes and element type 1.
        newOffset = MtVcElementHeader.serialize(dataBuffer, newOffset, MtVcElementHeader.HEADER_SIZE + DATA_SIZE, 1);
        newOffset = serialize(dataBuffer, newOffset, x, y, Time, ID, TouchState);


        // Recursion depth equals the number of pointers in the event.
        if (m_nextElement != null)
            newOffset = m_nextElement.serialize(dataBuffer, newOffset);

        return newOffset;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        if (this == NullMtVcTouchData) {
            stringBuilder.append("MtVcTouchData { NULL }");
        } else {
            stringBuilder.append("MtVcTouchData { x=").append(x).append(", y=").append(y).append(", Time=").append(Time).append(", ID=").append(ID)
                    .append(", TouchState=").append(TouchState).append(" }");
        }

        // Prints the whole chain from this record onward, each record appended after the one
        // before it.
        if (m_nextElement != null)
            stringBuilder.append(m_nextElement.toString());

        return stringBuilder.toString();
    }
}
