/*
 * Single-method hook that ConnectListener calls with the finished connect future.
 */
package org.caltario.netty.listener;

import io.netty.channel.ChannelFuture;

public interface ChannelCallback {

    public void complete(ChannelFuture future);

}
