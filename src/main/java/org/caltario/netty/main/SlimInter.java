/*
 * Contract that ChannelClient uses to reach the connection manager: sending and cancelling
 * requests, closing the socket, scheduling the first-timeout and reconnect runnables, and reading
 * the settings the pipeline and timeout sweep need. SlimNetty implements it.
 */
package org.caltario.netty.main;

import android.os.Handler;

import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import org.caltario.netty.channel.ChannelClient;
import org.caltario.netty.log.LogManager;
import org.caltario.netty.request.HeartbeatInter;
import org.caltario.netty.request.RequestInter;

public interface SlimInter {

    /************************************* 方法 *************************************/

    /**
     * 向服务端发送请求
     *
     * @param request 被提交的RequestInter对象
     * @param channelClient Netty交互对象
     */
    public void sendRequest(RequestInter request, ChannelClient channelClient);

    /**
     * 重连之后重新发请求
     *
     * */
    public void sendRequest(RequestInter requestInter);

    /**
     * 取消请求
     *
     * @param key 根据key取消请求
     */
    public void cancelRequest(Object key);

    /***************************** 一些不直接对外公开的辅助方法 ***************************/

    public void flushRequest(RequestInter request);

    /**
     * Writes a heartbeat and registers it with the request queue through the queue's heartbeat
     * method.
     */
    public void flushHeartbeat(HeartbeatInter heartbeat);

    /**
     * The user variant sets the exit flag so a later disconnect does not reconnect; the system
     * variant clears it.
     */
    public void shutDownSocketFromUser();

    public void shutDownSocketFromSystem();

    public void firstRunnableStart();

    public void firstRunnableEnd();

    /**
     * Does nothing while a reconnect is already scheduled.
     */
    public void reconnectRunnableStart(ChannelClient channelClient, String heartBeatJson);

    public void reconnectRunnableEnd();

    public boolean isHaveNet();

    /**
     * ChannelClient calls this on every tenth read.
     */
    public void notifyNetworkNormal();

    /************************* 一些不直接对外公开的辅助对象的Getter *************************/

    public Component getComponent();

    public Handler getHandler();

    public LogManager getLogManager();

    public String getRealHost();

    public int getPort();

    /**
     * Age in milliseconds after which the reader-idle sweep fails a pending request.
     */
    public long getTimeout();

    public long getFreeTimeAll();

    public long getFreeTimeRead();

    public long getFreeTimeWrite();

    public Class<? extends ByteToMessageDecoder> getDecoder();

    public Class<? extends MessageToByteEncoder> getEncoder();
}
