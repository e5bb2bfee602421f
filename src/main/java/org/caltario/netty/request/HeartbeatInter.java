package org.caltario.netty.request;

/*
 * 发送心跳包
 */
public interface HeartbeatInter {

    // 唯一标识
    public Object getRequestQueueKey();

    // 发送的报文
    public String getRequestJson();
}
