/*
 * Manages one Netty TCP client on Android. The first sendRequest with a ChannelClient checks
 * connectivity, then resolves the host and connects on a new thread, writes that request once the
 * connect completes, and starts a first-response timer. Later sendRequest calls write straight to
 * the stored channel, but only after reads have marked the network normal. Connection objects live
 * in Component, status flags in NettyState, and pending requests in the shared NettyRequestQueue
 * that ChannelClient answers from. Timers and callbacks are posted to a Handler on the main
 * looper, and settings come from the Builder.
 */
package org.caltario.netty.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.net.InetAddress;

import org.caltario.netty.channel.ChannelClient;
import org.caltario.netty.channel.ChannelInit;
import org.caltario.netty.coding.NettyDecoder;
import org.caltario.netty.coding.NettyEncoder;
import org.caltario.netty.listener.ChannelCallback;
import org.caltario.netty.listener.ConnectListener;
import org.caltario.netty.log.LogManager;
import org.caltario.netty.queue.NettyRequestQueue;
import org.caltario.netty.request.HeartbeatInter;
import org.caltario.netty.request.RequestInter;
import org.caltario.netty.runnable.FirstRunnable;
import org.caltario.netty.runnable.ReconnectRunnable;

public final class SlimNetty implements SlimInter {
    // 域名解析后的地址，在子线程中写入
    private volatile String realHost;
    private final int port;
    private final String host;
    private final Handler handler;
    private final Component component;
    private final LogManager logManager;
    private final Context context;
    /**
     * Created lazily by isHaveNet on first use.
     */
    private ConnectivityManager manager;

    // 如果从来没有来过消息，认为是超时。单位是毫秒
    private final long timeoutFirst;
    // 正常情况下，超时时间。单位是毫秒
    private final long timeoutNormal;
    // 重连时间间隔。单位是毫秒
    private final long timeReconnect;
    // 系统自带的空闲监测器：结合处理超时请求
    private final long freeTimeAll, freeTimeRead, freeTimeWrite;

    // 初始化runnable
    private FirstRunnable fRunnable;
    private ReconnectRunnable rRunnable;

    // Netty的编解码器
    private Class<? extends ByteToMessageDecoder> decoder;
    private Class<? extends MessageToByteEncoder> encoder;

    public SlimNetty(Builder builder){
        this.host = builder.host;
        this.port = builder.port;
        this.context = builder.context;
        this.timeoutFirst = builder.timeoutFirst;
        this.timeoutNormal = builder.timeoutNormal;
        this.timeReconnect = builder.timeReconnect;
        // Handler on the main looper, so the timers posted here and the callbacks ChannelClient
        // posts all run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.component = new Component();
        this.logManager = new LogManager(builder.debug);
        this.decoder = builder.decoder;
        this.encoder = builder.encoder;
        this.freeTimeAll = builder.freeTimeAll;
        this.freeTimeRead = builder.freeTimeRead;
        this.freeTimeWrite = builder.freeTimeWrite;
    }

    /******************************** INTERFACE ***********************************/
    @Override
    public void sendRequest(RequestInter request, ChannelClient client){
        // Without connectivity the request fails at once through onNoNetwork, and no socket work
        // is started.
        if(isHaveNet()) {
            initChannel(request, client);
            // The first-response timer starts now and runs alongside the connect on the background
            // thread; notifyNetworkNormal cancels it when reads arrive.
            firstRunnableStart();
        }else{
            // 没网时不等待去请求了，直接回调
            request.getRequestCallback().onNoNetwork();
        }
    }

    @Override
    public void sendRequest(RequestInter request){
        // Needs both device connectivity and the net flag set by an earlier notifyNetworkNormal,
        // so this overload only writes on a link that has already delivered reads.
        if(isHaveNet() && NettyState.getNetState()){
            flushRequest(request);
        }else{
            // 没网时不等待去请求了，直接回调
            request.getRequestCallback().onNoNetwork();
            // Closing with the system variant leaves the exit flag false, so a reconnect is still
            // allowed.
            shutDownSocketFromSystem();
        }
    }

    @Override
    public void cancelRequest(Object requestKey) {
        // A response that arrives later for this key finds no queue entry and is ignored by
        // channelRead, and the timeout sweep no longer sees the request either.
        NettyRequestQueue.getInstance().remove(requestKey);
    }

    /******************************* 一些不直接对外公开的辅助方法 **********************************/
    @Override
    public Component getComponent() {
        return component;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getRealHost() {
        return realHost == null ? "" : realHost;
    }

    @Override
    public long getTimeout() {
        return timeoutNormal;
    }

    @Override
    public void flushRequest(RequestInter request){
        ChannelFuture channelFuture = component.getChannel();
        // With no stored channel future (before the connect or after a shutdown), the request is
        // neither queued nor written.
        if(request != null && channelFuture != null){
            // 缓存请求
            NettyRequestQueue.getInstance().add(request);

            it("params", request.getRequestJson());
            // With the default NettyEncoder, this JSON string goes out with a 4-byte length
            // prefix.
            channelFuture.channel().writeAndFlush(request.getRequestJson());
        }
    }

    @Override
    public void flushHeartbeat(HeartbeatInter heartbeat) {
        ChannelFuture channelFuture = component.getChannel();
        if(heartbeat != null && channelFuture != null){
            // 缓存心跳
            NettyRequestQueue.getInstance().heartbeat(heartbeat);
            it("heart beat", heartbeat.getRequestJson());
            channelFuture.channel().writeAndFlush(heartbeat.getRequestJson());
        }
    }

    @Override
    public void shutDownSocketFromUser(){
        // Exit true stops ChannelClient.channelInactive from reconnecting, and link false lets a
        // later reconnectRunnableStart schedule again.
        NettyState.setExitState(true);
        NettyState.setNetState(false);
        NettyState.setLinkState(false);
        shutDownSocket();
        it("shutDownSocketFromUser");
    }

    @Override
    public void shutDownSocketFromSystem(){
        // Exit false so later disconnects still reconnect. The link flag is left alone, so a
        // reconnect that is already scheduled keeps blocking new ones.
        NettyState.setExitState(false);
        NettyState.setNetState(false);
        shutDownSocket();
        it("shutDownSocketFromSystem");
    }

    /**
     * Shuts the event loop group down gracefully and forgets both the group and the channel
     * future. After this, flushRequest stops writing and the next initChannel builds a new group;
     * any failure is only logged.
     */
    private void shutDownSocket(){
        try {
            if(component.getGroup() != null){
                component.getGroup().shutdownGracefully();
            }
            component.cleanAll();
        } catch (Exception e) {
            getLogManager().ie(e);
        }
    }

    @Override
    public void firstRunnableStart() {
        // The same runnable instance is reused, so the removeCallbacks in firstRunnableEnd cancels
        // every pending post of it.
        if(fRunnable == null) fRunnable = new FirstRunnable(this);
        getHandler().postDelayed(fRunnable, timeoutFirst);
    }

    @Override
    public void firstRunnableEnd() {
        if(fRunnable != null) getHandler().removeCallbacks(fRunnable);
        fRunnable = null;
    }

    @Override
    public void reconnectRunnableStart(ChannelClient channelClient, String heartBeatJson) {
        // The link flag guards scheduling: while it is set, further calls do nothing until
        // reconnectRunnableEnd, notifyNetworkNormal or a user shutdown clears it.
        if(!NettyState.getLinkState()){
            NettyState.setLinkState(true);
            // The runnable is built once with the first caller's client and heartbeat JSON, and
            // kept until reconnectRunnableEnd drops it.
            if(rRunnable == null) rRunnable = new ReconnectRunnable(channelClient, heartBeatJson);
            getHandler().postDelayed(rRunnable, timeReconnect);
        }
    }

    @Override
    public void reconnectRunnableEnd() {
        // Cancels any pending reconnect, drops the runnable so the next start builds one with
        // fresh arguments, and frees the link flag.
        if(rRunnable != null) getHandler().removeCallbacks(rRunnable);
        rRunnable = null;
        NettyState.setLinkState(false);
    }

    @Override
    public LogManager getLogManager() {
        return this.logManager;
    }

    @Override
    public Class<? extends ByteToMessageDecoder> getDecoder() {
        return decoder;
    }

    @Override
    public Class<? extends MessageToByteEncoder> getEncoder() {
        return encoder;
    }

    @Override
    public long getFreeTimeAll() {
        return freeTimeAll;
    }

    @Override
    public long getFreeTimeRead() {
        return freeTimeRead;
    }

    @Override
    public long getFreeTimeWrite() {
        return freeTimeWrite;
    }

    /******************************* 一些内部使用的辅助方法 **********************************/

    /**
     * 初始化连接
     *
     * @param request 被提交的RequestInter对象
     * @param channelClient Netty交互对象
     */
    private void initChannel(final RequestInter request, final ChannelClient channelClient){
        // Runs on a new thread because host lookup does network I/O, which Android forbids on the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 解析域名
                    InetAddress address = InetAddress.getByName(host);
                    String hostAddress = address.getHostAddress();

                    // 更换域名
                    realHost = hostAddress;

                    // An existing group is reused. shutDownSocket clears it, so a new group is
                    // created after each shutdown.
                    if(component.getGroup() == null){
                        component.setGroup(new NioEventLoopGroup());
                    }

                    // 群组
                    Bootstrap bootstrap = new Bootstrap();
                    bootstrap.group(component.getGroup());
                    bootstrap.channel(NioSocketChannel.class);
                    // Turns on TCP keep-alive probes at the socket level, which are separate from
                    // the application heartbeat.
                    bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
                    bootstrap.handler(new ChannelInit(freeTimeAll, freeTimeRead,
                            freeTimeWrite, decoder, encoder, channelClient));

                    // 启动客户端
                    ConnectListener connectListener = new ConnectListener(new ChannelCallback() {
                        @Override
                        public void complete(ChannelFuture future) {
                            flushRequest(request);
                        }
                    });
                    // Connects to the resolved address rather than to the host name.
                    ChannelFuture channelFuture = bootstrap.connect(hostAddress, port)
                            .addListener(connectListener);
                    // Stored right after connect() returns, so that flushRequest and shutdown can
                    // read it from Component.
                    component.setChannel(channelFuture);
                } catch (Exception e) {
                    getLogManager().ie(e);
                }
            }
        }).start();
    }

    /**
     * 返回是否有网
     * @return 返回是否有网
     */
    public boolean isHaveNet(){
        try {
            // Returns false when there is no context, no active network, or any exception.
            if(context == null) return false;
            if(manager == null)
                manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if(activeNetworkInfo == null) return false;
            // Reports whether the active network is available, not whether the server can be
            // reached.
            return activeNetworkInfo.isAvailable();
        }catch (Exception e){
            getLogManager().ie(e);
            return false;
        }
    }

    /**
     * 当有请求发回来了。就代表网络正常了。
     *
     * */
    @Override
    public void notifyNetworkNormal() {
        // Cancels the first-response and reconnect timers, marks the network normal, and clears
        // the link and exit flags.
        firstRunnableEnd();
        reconnectRunnableEnd();
        NettyState.setNetState(true);
        NettyState.setLinkState(false);
        NettyState.setExitState(false);
    }

    /************************************日志交互*******************************/
    private void it(Object tag, Object des){
        getLogManager().it(tag, des);
    }

    private void it(Object des){
        getLogManager().it(des);
    }

    /********************************* BUILDER *****************************/
    public static class Builder {
        private int port;
        private long freeTimeAll, freeTimeWrite, freeTimeRead;
        private String host;
        private long timeoutFirst, timeoutNormal, timeReconnect;
        private Context context;
        private boolean debug;
        private Class<? extends ByteToMessageDecoder> decoder;
        private Class<? extends MessageToByteEncoder> encoder;

        public Builder(Context context) {
            // Only the application context is kept, so the client holds no reference to an
            // Activity.
            this.context = context.getApplicationContext();
            // 默认值
            this.timeoutFirst = 20000;
            this.timeoutNormal = 30000;
            this.timeReconnect = 3000;
            this.freeTimeAll = 28000;
            this.freeTimeRead = 10000;
            this.freeTimeWrite = 20000;
            this.decoder = NettyDecoder.class;
            this.encoder = NettyEncoder.class;
        }

        public Builder host(String host) {
            // A null host is rejected here; if host() is never called, the host stays null.
            if (host == null) throw new IllegalArgumentException("host can't be null");
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder timeoutFirst(long timeoutFirst) {
            this.timeoutFirst = timeoutFirst;
            return this;
        }

        public Builder timeoutNormal(long timeoutNormal) {
            this.timeoutNormal = timeoutNormal;
            return this;
        }

        public Builder timeReconnect(long timeReconnect) {
            this.timeReconnect = timeReconnect;
            return this;
        }

        public Builder freeTimeAll(long freeTime) {
            this.freeTimeAll = freeTime;
            return this;
        }

        public Builder freeTimeRead(long freeTime) {
            this.freeTimeRead = freeTime;
            return this;
        }

        public Builder freeTimeWrite(long freeTime) {
            this.freeTimeWrite = freeTime;
            return this;
        }

        public Builder decoder(Class<? extends ByteToMessageDecoder> decoder) {
            this.decoder = decoder;
            return this;
        }

        public Builder encoder(Class<? extends MessageToByteEncoder> encoder) {
            this.encoder = encoder;
            return this;
        }

        public Builder debug(boolean flag) {
            this.debug = flag;
            return this;
        }

        /**
         * Each call makes a new SlimNetty, but all of them share NettyState's static flags and the
         * queue singleton.
         */
        public SlimNetty build() {
            return new SlimNetty(this);
        }
    }
}
