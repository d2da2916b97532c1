/*
 * Compresses one virtual write with V3JavaReducer into a packet buffer, expands that packet with
 * V3JavaExpander, and compares the expanded bytes with a command built by hand. The winstation
 * driver is given a TCP transport before it is wrapped in the WDContext handed to the reducer.
 */
package com.pelvaro.client.module;

import static org.junit.Assert.assertArrayEquals;

import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.hdx.client.capability.QosCapability;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The V3 coders round trip: virtual writes that the reducer compresses come out of the expander as
 * the same virtual write commands.
 */
@RunWith(RobolectricTestRunner.class)
public class V3JavaReducerTest {

    @Test
    public void reducedVirtualWritesExpandToTheSameCommands() {
        ICA30WinstationDriver wd = new ICA30WinstationDriver();
        wd.setTransportDriver(new TCPTransportDriver());
        byte[] text = "the quick brown fox jumps over the lazy dog, the quick brown fox again".getBytes(StandardCharsets.US_ASCII);
        VirtualWriteQueue queue = new VirtualWriteQueue();
        // Channel 5 with the 70 bytes of text; its second "the quick brown fox" repeats the first.
        queue.addWrite(5, text, 0, text.length);
        V3JavaReducer reducer = new V3JavaReducer();
        reducer.init(10, 0);
        byte[] packet = new byte[2048];
        // The reducer writes into packet through out, and out.getLength() then tells how many
        // bytes to expand.
        RedExOutputBuffer out = new RedExOutputBuffer(packet, 0, packet.length);
        reducer.reduce(queue, out, new WDContext(wd), new HighThroughputContext());

        V3JavaExpander expander = new V3JavaExpander();
        expander.init(10, 2048);
        // expand returns the number of output pieces. Each piece is buffers()[i] from offsets()[i]
        // for lengths()[i] bytes, and the loop joins them in order.
        int count = expander.expand(packet, 0, out.getLength(), QosCapability.QosType.IcaTransportReliable);
        ByteArrayOutputStream expanded = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            expanded.write(expander.buffers()[i], expander.offsets()[i], expander.lengths()[i]);
        }

        // Expected command: the byte 0x30, then the length 71 (the channel byte plus 70 text
        // bytes), then the channel 5, then the text.
        ByteArrayOutputStream write = new ByteArrayOutputStream();
        write.write(0x30);
        write.write(text.length + 1);
        write.write(5);
        write.write(text, 0, text.length);
        assertArrayEquals(Arrays.toString(expanded.toByteArray()), write.toByteArray(), expanded.toByteArray());
    }
}
