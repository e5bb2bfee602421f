/*
 * Holds the event loop group and connect future of the current connection. Every access is
 * synchronized because SlimNetty's connect thread sets them while shutdown and request writes on
 * other threads read and clear them.
 */
package org.caltario.netty.main;

import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;

public final class Component {
    private NioEventLoopGroup workerGroup;
    private ChannelFuture channelFuture;

    public Component(){
        workerGroup = null;
        channelFuture = null;
    }

    public synchronized void setGroup(NioEventLoopGroup group) {
        this.workerGroup = group;
    }

    public synchronized void setChannel(ChannelFuture channelFuture) {
        this.channelFuture = channelFuture;
    }

    public synchronized ChannelFuture getChannel() {
        return channelFuture;
    }

    public synchronized NioEventLoopGroup getGroup() {
        return workerGroup;
    }

    public synchronized void cleanGroup() {
        this.workerGroup = null;
    }

    public synchronized void cleanChannel() {
        this.channelFuture = null;
    }

    /**
     * Only drops the references. SlimNetty shuts the group down before calling this, and the null
     * group makes the next connect create a new one.
     */
    public synchronized void cleanAll() {
        this.workerGroup = null;
        this.channelFuture = null;
    }
}
