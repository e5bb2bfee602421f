/*
 * Routes each decoded server message: heartbeats and server pushes go to the subclass hooks, and
 * any other message is matched by key against the pending-request queue and answered through that
 * request's callback on the Handler taken from SlimInter. Idle events from the pipeline drive
 * timeout sweeps and heartbeats. Disconnects and exceptions close the socket through SlimInter and
 * schedule a reconnect. Subclasses supply the message parsing through the abstract hooks.
 * ChannelInit adds this same instance to every new pipeline, which is why it is marked @Sharable.
 */
package org.caltario.netty.channel;

import android.os.Handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;

import org.caltario.netty.main.NettyState;
import org.caltario.netty.main.SlimInter;
import org.caltario.netty.queue.NettyRequestQueue;
import org.caltario.netty.request.BaseRequest;
import org.caltario.netty.request.RequestCallback;

@ChannelHandler.Sharable
public abstract class ChannelClient extends ChannelInboundHandlerAdapter {

    /**
     * Counts reads since the last network-normal notice, and is reset to 0 on disconnect or
     * exception.
     */
    private volatile int requestCount = 0;

    private final SlimInter netty;
    private final Handler handler;
    private final NettyRequestQueue queue;

    public abstract void channelException();

    public abstract void channelInactive();

    /**
     * Called on all-idle events; on disconnect or exception its returned string is also passed to
     * reconnectRunnableStart as the heartbeat JSON.
     */
    public abstract String sendHeartbeat();

    public abstract void freeRead();

    public abstract void freeWrite();

    /**
     * Extracts the key that channelRead looks up in the request queue, so it must match the key
     * each request was queued under.
     */
    public abstract Object getRequestKey(Object obj);

    // 判断是否是心跳包，如果是：则处理后返回true
    public abstract boolean dealHeartbeat(Object obj);

    // 判断是否是服务端推送，如果是：则处理后返回true
    public abstract boolean dealPushFromServer(Object obj);

    /**
     * Its result is the client passed to reconnectRunnableStart on disconnect or exception.
     */
    public abstract ChannelClient getChannelClient();

    public ChannelClient(SlimInter netty){
        this.netty = netty;
        this.handler = netty.getHandler();
        // The process-wide queue singleton is shared with SlimNetty, which adds each request
        // before writing it.
        this.queue = NettyRequestQueue.getInstance();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Every tenth read tells SlimInter the link is healthy. The check runs before the
        // increment, so the 1st, 11th and 21st reads call notifyNetworkNormal.
        if(requestCount % 10 == 0){
            requestCount = 0;
            netty.notifyNetworkNormal();
        }
        requestCount ++;
        it("original json", msg.toString());
        // Order matters: heartbeats first, then pushes, then keyed responses. A message that
        // matches no queued key is dropped.
        if(dealHeartbeat(msg)) return;
        if(dealPushFromServer(msg)) return;
        Object key = getRequestKey(msg);
        // The request is removed before it is answered, so a second reply with the same key is
        // ignored, as is one arriving after a timeout sweep or cancelRequest.
        if (queue.containsKey(key)) {
            // 根据key取出request
            BaseRequest request = queue.remove(key);
            // 获取callback
            final RequestCallback callback = request.getCallback();
            // 针对key，处理返回
            if (callback != null) {
                // The callback runs on the Handler's thread (the main looper in SlimNetty), not on
                // the Netty event loop.
                handler.post(new Runnable() {
                    public void run() {
                        it("handler thread", Thread.currentThread().getName());
                        callback.onResponse(msg);
                    }
                });
            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    /**
     * Overload of Netty's inactive event, separate from the abstract no-arg hook it calls last; no
     * reconnect happens when the user has chosen to exit.
     */
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        it("channelInactive");
        super.channelInactive(ctx);
        requestCount = 0;
        boolean exitState = NettyState.getExitState();
        if(!exitState){
            // The socket is closed first with the exit flag kept false, then a reconnect is
            // scheduled; reconnectRunnableStart does nothing if one is already scheduled.
            getNetty().shutDownSocketFromSystem();
            getNetty().reconnectRunnableStart(getChannelClient(), sendHeartbeat());
            channelInactive();
        }
    }

    /**
     * Unlike channelInactive, this closes and reconnects without checking the user-exit flag.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        it("exceptionCaught");
        requestCount = 0;
        getNetty().shutDownSocketFromSystem();
        getNetty().reconnectRunnableStart(getChannelClient(), sendHeartbeat());
        channelException();
    }

    /**
     * 管道中的IdleStateHandler会监控连接的空闲时间(读空闲/写空闲/读写空闲)。
     * 当超过指定空闲时间时，调用userEventTriggered()方法。
     * */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Reader idle triggers the expiry sweep; with the Builder defaults it fires after 10 s
        // without reads and fails requests older than the 30 s normal timeout.
        if (evt instanceof IdleStateEvent){
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE){
                dealTimeOutRequest();
                freeRead();
            }else if (event.state() == IdleState.WRITER_IDLE){
                freeWrite();
            }else if (event.state() == IdleState.ALL_IDLE){
                sendHeartbeat();
            }
        }
        super.userEventTriggered(ctx, evt);
    }

    /**
     * 处理超时请求
     *
     * */
    public void dealTimeOutRequest(){
        // A request expires when its send time plus getTimeout() is before now. For example, a
        // request sent at 1000 with a 30000 timeout expires once now passes 31000.
        if(queue.size() > 0) {
            // 检查请求是否超时
            for (Map.Entry<Object,BaseRequest> entry : queue.entrySet()){
                BaseRequest request = entry.getValue();
                Object requestKey = request.getRequestKey();
                long requestTime = request.getRequestTime();
                long maxTime = requestTime + getNetty().getTimeout();
                long nowTime = System.currentTimeMillis();
                if(maxTime < nowTime){
                    it("time out", "request : " + requestKey + " has been timeout!");
                    // The entry is removed by its map key before the callback is posted, so a late
                    // response finds nothing in channelRead.
                    queue.remove(entry.getKey());
                    // 心跳没有callback
                    if (request.getCallback() == null) continue;
                    // onTimeout runs on the Handler's thread, like onResponse.
                    handler.post(new Runnable() {
                        public void run() {
                            request.getCallback().onTimeout();
                        }
                    });
                }else{
                    it("Request", "send time:"+ requestTime);
                    it("Request", "max time:"+ maxTime);
                    it("Request", "now time:" + nowTime);
                    it("Request", requestKey + " maybe time out later!");
                }
            }
        }else{
            it("check request queue", "size = 0");
        }
    }

    /************************************ 日志交互 **************************************/
    private void it(String tag, Object des){
        // Logging goes through SlimInter's LogManager, so it is silent unless debug was enabled in
        // the Builder.
        netty.getLogManager().it(tag, des);
    }

    private void it(Object des){
        netty.getLogManager().it(des);
    }

    /************************************ getter **************************************/
    public SlimInter getNetty() {
        return netty;
    }
}
