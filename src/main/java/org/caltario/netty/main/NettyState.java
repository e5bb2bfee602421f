/*
 * Process-wide flags read and written by SlimNetty and ChannelClient; being static, they are
 * shared by every client instance.
 */
package org.caltario.netty.main;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 管理Netty三个状态。分别表示：
 *  1.当前是否有网
 *  2.用户是否选择退出netty模块
 *  3.当前是否正处于正在连接状态
 */
public final class NettyState {
    private NettyState(){}

    /**
     * Set when a reconnect is scheduled so reconnectRunnableStart does not schedule again; cleared
     * by reconnectRunnableEnd, notifyNetworkNormal and user shutdown.
     */
    private static final AtomicBoolean isLinking = new AtomicBoolean(false);
    private static final AtomicBoolean isUserExit = new AtomicBoolean(false);
    /**
     * Set true only by notifyNetworkNormal once reads arrive; the single-argument sendRequest
     * requires it.
     */
    private static final AtomicBoolean isNetNormal = new AtomicBoolean(false);

    public static void setNetState(boolean state){
        isNetNormal.set(state);
    }

    public static void setExitState(boolean state){
        isUserExit.set(state);
    }

    public static void setLinkState(boolean state){
        isLinking.set(state);
    }

    public static boolean getNetState(){
        return isNetNormal.get();
    }

    public static boolean getExitState(){
        return isUserExit.get();
    }

    public static boolean getLinkState(){
        return isLinking.get();
    }
}
