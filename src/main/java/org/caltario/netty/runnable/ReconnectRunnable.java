/*
 * Reconnects the long connection and reschedules itself until connected. Each run, if the network
 * is up and NettyState reports no connection, it shuts the old socket, reuses or creates the event
 * loop group and starts an asynchronous connect through a Bootstrap whose pipeline ChannelInit
 * builds from the captured idle times, codecs and client. The login JSON is written from the
 * connect listener's callback. If the state still reads as not connected, the same instance is
 * posted to the handler to run again after 3000 ms.
 */
package org.caltario.netty.runnable;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.caltario.netty.channel.ChannelClient;
import org.caltario.netty.channel.ChannelInit;
import org.caltario.netty.listener.ChannelCallback;
import org.caltario.netty.listener.ConnectListener;
import org.caltario.netty.main.Component;
import org.caltario.netty.main.NettyState;
import org.caltario.netty.main.SlimInter;

/*
 * 重连线程
 */
public final class ReconnectRunnable implements Runnable {

    // 长连接接口
    private final SlimInter netty;

    // 登录的json
    private final String json;

    // 组件（线程组与通道）
    private final Component component;

    // 通道客户端
    private final ChannelClient client;

    // 自由时间
    private final long all;  // 读写
    private final long read; // 读
    private final long write; // 写

    /**
     * Settings are read once here, so later changes to the connection's idle times or component
     * are not seen by retries.
     */
    public ReconnectRunnable(ChannelClient client, String json) {
        this.netty = client.getNetty();
        this.json = json;
        this.client = client;
        this.component = netty.getComponent();
        this.all = netty.getFreeTimeAll();
        this.read = netty.getFreeTimeRead();
        this.write = netty.getFreeTimeWrite();
    }

    @Override
    public void run() {
        // 检测网络
        if (netty.isHaveNet()) {
            // 上次连接没有连接上
            if (!NettyState.getNetState()) {
                // Closes whatever is left of the previous attempt before building a new
                // connection.
                netty.shutDownSocketFromUser();
                try {
                    // The group is kept in the shared component and reused across attempts; it is
                    // created only when none is set.
                    if (component.getGroup() == null)
                        component.setGroup(new NioEventLoopGroup());
                    Bootstrap bootstrap = new Bootstrap();
                    bootstrap.group(component.getGroup());
                    bootstrap.channel(NioSocketChannel.class);
                    // Enables TCP keepalive probes on the socket.
                    bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
                    bootstrap.handler(new ChannelInit(all, read, write, netty.getDecoder(), netty.getEncoder(), client));

                    // 连接
                    int port = netty.getPort();
                    String host = netty.getRealHost();
                    // The login JSON goes out as the first message on the new channel, through the
                    // pipeline's encoder.
                    ConnectListener listener = new ConnectListener(new ChannelCallback() {
                        @Override
                        public void complete(ChannelFuture future) {
                            // 登录.
                            future.channel().writeAndFlush(json);
                        }
                    });
                    // connect returns without waiting, so the component holds a future whose
                    // channel may not be connected yet.
                    component.setChannel(bootstrap.connect(host, port).addListener(listener));
                } catch (Exception e) {
                    // Setup failures are only logged, so the retry check below still runs.
                    netty.getLogManager().ie(e);
                }
            }
        } else {
            log("reconnect don't have network");
        }
        // 尚未连接完成
        if (!NettyState.getNetState()) {
            log("reconnect will try reconnect next time");
            // Posts this same instance, so every retry reuses the fields captured in the
            // constructor.
            netty.getHandler().postDelayed(this, 3000L);
        }
    }

    private void log(Object msg) {
        netty.getLogManager().it(msg);
    }
}
