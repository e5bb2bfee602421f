/*
 * Adapts a ChannelCallback to Netty's future listener so SlimNetty can act when a connect attempt
 * completes.
 */
package org.caltario.netty.listener;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.GenericFutureListener;

public final class ConnectListener implements GenericFutureListener<ChannelFuture> {
    private final ChannelCallback callback;

    public ConnectListener(ChannelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // Runs on any completion, whether the connect succeeded or failed; a null callback makes
        // this a no-op.
        if(callback != null){
            callback.complete(future);
        }
    }
}
