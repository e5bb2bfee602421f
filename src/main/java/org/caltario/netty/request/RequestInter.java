package org.caltario.netty.request;

/*
 * 发送异步请求
 */
public interface RequestInter extends HeartbeatInter {

    // 回应
    public RequestCallback getRequestCallback();
}
