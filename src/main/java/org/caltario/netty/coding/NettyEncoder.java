/*
 * Frames each outgoing message as its toString text preceded by a 4-byte big-endian length, then
 * flushes.
 */
package org.caltario.netty.coding;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public final class NettyEncoder extends MessageToByteEncoder {

    // 用于进行前缀字节数处理
    private byte[] getByteArray(String body){
        // 前4个字节作为长度占位，随后被长度覆盖
        body = "1234" + body;
        // The length counts the 4 placeholder bytes too, and both getBytes calls use the platform
        // default charset. For example, "ab" becomes 6 bytes, written as 0,0,0,6 followed by
        // 'a','b'.
        int bodyLen = body.getBytes().length;
        byte[] result = body.getBytes();
        // Each line writes one byte of the length, most significant first; shifting left and then
        // unsigned-right by 24 isolates that byte.
        result[0] = (byte)(bodyLen >>> 24);
        result[1] = (byte)( bodyLen << 8 >>> 24);
        result[2] = (byte)(bodyLen << 16 >>> 24);
        result[3] = (byte)(bodyLen << 24 >>> 24);
        return result;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        String body = msg.toString();
        out.writeBytes(getByteArray(body));
        ctx.flush();
    }
}
