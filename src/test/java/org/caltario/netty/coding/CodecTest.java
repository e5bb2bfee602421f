/*
 * Runs NettyEncoder and NettyDecoder through EmbeddedChannels to check that text comes back
 * unchanged, that a partial frame is held back and that two frames in one buffer are split apart.
 */
package org.caltario.netty.coding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class CodecTest {

    /**
     * Writes the text through a channel holding only a NettyEncoder and returns the single frame
     * it produced.
     */
    private static ByteBuf encode(String text) {
        EmbeddedChannel channel = new EmbeddedChannel(new NettyEncoder());
        channel.writeOutbound(text);
        return channel.readOutbound();
    }

    @Test
    public void encoderWritesLengthPrefixedFramesThatTheDecoderReadsBack() {
        ByteBuf frame = encode("{\"key\":\"中文\"}");
        // The length prefix equals the whole frame size, header included.
        assertEquals(frame.readableBytes(), frame.getInt(0));
        EmbeddedChannel channel = new EmbeddedChannel(new NettyDecoder());
        channel.writeInbound(frame);
        assertEquals("{\"key\":\"中文\"}", channel.readInbound());
    }

    @Test
    public void decoderWaitsForSplitFramesAndSplitsMergedOnes() {
        EmbeddedChannel channel = new EmbeddedChannel(new NettyDecoder());
        ByteBuf frame = encode("hello");
        // "hello" makes a 9-byte frame, so these 6 bytes hold the header and 2 body bytes, and
        // nothing decodes yet; the slice also advances frame, which keeps the last 3 bytes.
        channel.writeInbound(frame.readRetainedSlice(6));
        assertNull(channel.readInbound());
        channel.writeInbound(frame);
        assertEquals("hello", channel.readInbound());

        // Both frames arrive in one buffer and decode as two messages, and a third read finds
        // nothing.
        channel.writeInbound(Unpooled.wrappedBuffer(encode("one"), encode("two")));
        assertEquals("one", channel.readInbound());
        assertEquals("two", channel.readInbound());
        assertNull(channel.readInbound());
    }
}
