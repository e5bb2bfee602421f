/*
 * Sets up each new client socket's pipeline from the idle times and codec classes passed in. The
 * pipeline gets a fresh decoder and encoder made by reflection, an idle-state monitor, and the
 * shared ChannelClient last. Inbound bytes pass through the decoder, the idle handler and the
 * client in that order, and outbound writes pass through the encoder.
 */
package org.caltario.netty.channel;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public final class ChannelInit extends ChannelInitializer<SocketChannel> {
    private final long freeTimeAll, freeTimeRead, freeTimeWrite;
    private final ChannelInboundHandlerAdapter channelClient;
    private final Class<? extends ByteToMessageDecoder> decoder;
    private final Class<? extends MessageToByteEncoder> encoder;

    /**
     * Idle times arrive as all, read, write in milliseconds; initChannel reorders them into the
     * read, write, all order that IdleStateHandler takes.
     */
    public ChannelInit(long allTime, long readTime, long writeTime,
                       Class<? extends ByteToMessageDecoder> decoder,
                       Class<? extends MessageToByteEncoder> encoder,
                       ChannelClient channelClient){
        this.freeTimeAll = allTime;
        this.freeTimeRead = readTime;
        this.freeTimeWrite = writeTime;
        this.decoder = decoder;
        this.encoder = encoder;
        this.channelClient = channelClient;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // newInstance needs a public no-arg constructor. Each channel gets its own codec
        // instances, since a ByteToMessageDecoder may not be shared between channels.
        ch.pipeline().addLast(decoder.newInstance());
        ch.pipeline().addLast(encoder.newInstance());
        // A time of zero disables that kind of idle event in IdleStateHandler.
        ch.pipeline().addLast(new IdleStateHandler(freeTimeRead, freeTimeWrite,
                freeTimeAll, TimeUnit.MILLISECONDS));
        ch.pipeline().addLast(channelClient);
    }
}
