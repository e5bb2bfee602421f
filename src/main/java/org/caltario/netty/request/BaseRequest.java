/*
 * Mutable holder for one queued request: its key, JSON text, creation time in milliseconds and
 * optional callback. The key and JSON getters fill in defaults lazily, so neither returns null.
 */
package org.caltario.netty.request;

/*
 * 发送请求
 */
public final class BaseRequest {

    // 请求的队列标识（为空时自动生成）
    private Object requestKey;

    // 请求的json
    private String requestJson;

    // 请求的时间
    private long requestTime;

    // 请求回应
    private RequestCallback callback;

    public Object getRequestKey() {
        // A new Object equals only itself, so each keyless request gets its own key; it is stored,
        // so later calls return the same one.
        if (requestKey == null)
            requestKey = new Object();
        return requestKey;
    }

    public void setRequestKey(Object requestKey) {
        this.requestKey = requestKey;
    }

    public String getRequestJson() {
        // Stored back so later calls return the same empty string.
        if (requestJson == null)
            requestJson = "";
        return requestJson;
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
