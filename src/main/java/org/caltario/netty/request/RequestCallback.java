package org.caltario.netty.request;

/*
 * 异步请求回调
 */
public interface RequestCallback {

    // 正常回应
    public void onResponse(Object obj);

    // 没网络
    public void onNoNetwork();

    // 超时
    public void onTimeout();
}
