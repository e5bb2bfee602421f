/*
 * Splits the inbound stream into frames and emits each frame's body as a String. A frame's first 4
 * bytes hold its total length, and that count includes those 4 bytes.
 */
package org.caltario.netty.coding;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public final class NettyDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 前4个字节是长度（含这4个字节），不足一帧时等待后续数据；多帧由父类循环逐帧解出
        if (in.readableBytes() < 4 || in.readableBytes() < in.getInt(in.readerIndex())) return;
        // A length field of 9 gives a body of 9 - 4 = 5 bytes.
        byte[] body = new byte[in.readInt() - 4];
        in.readBytes(body);
        out.add(new String(body));
    }
}
