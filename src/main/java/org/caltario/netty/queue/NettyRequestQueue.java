/*
 * Keeps outgoing requests in one process-wide concurrent map, keyed by each request's queue key.
 * add and heartbeat both copy the caller's key and JSON into a new BaseRequest stamped with the
 * current time; only add keeps a callback. Storing a request under a key that is already present
 * replaces the earlier entry. containsKey and remove treat a null key as absent instead of passing
 * it to the map, which rejects null keys.
 */
package org.caltario.netty.queue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.caltario.netty.request.BaseRequest;
import org.caltario.netty.request.HeartbeatInter;
import org.caltario.netty.request.RequestInter;

/*
 * 请求队列
 */
public final class NettyRequestQueue {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final NettyRequestQueue instance = new NettyRequestQueue();

    public static NettyRequestQueue getInstance() {
        return instance;
    }

    private final ConcurrentHashMap<Object, BaseRequest> queue = new ConcurrentHashMap<Object, BaseRequest>();

    private NettyRequestQueue() {

    }

    public void add(RequestInter data) {
        BaseRequest request = new BaseRequest();
        request.setRequestKey(data.getRequestQueueKey());
        request.setRequestJson(data.getRequestJson());
        request.setRequestTime(System.currentTimeMillis());
        request.setCallback(data.getRequestCallback());
        // If the caller's key was null, getRequestKey has made a fresh Object, so put never sees
        // null, but no caller holds that key afterwards.
        queue.put(request.getRequestKey(), request);
    }

    public void heartbeat(HeartbeatInter data) {
        BaseRequest request = new BaseRequest();
        request.setRequestKey(data.getRequestQueueKey());
        request.setRequestJson(data.getRequestJson());
        request.setRequestTime(System.currentTimeMillis());
        // Heartbeats carry no callback, so anything reading the queue must allow a null one.
        request.setCallback(null);
        queue.put(request.getRequestKey(), request);
    }

    public boolean containsKey(Object key) {
        return key != null && queue.containsKey(key);
    }

    public BaseRequest remove(Object key) {
        return key == null ? null : queue.remove(key);
    }

    public int size() {
        return queue.size();
    }

    /**
     * A live view of the map, not a copy: removals through it change the queue.
     */
    public Set<Map.Entry<Object, BaseRequest>> entrySet() {
        return queue.entrySet();
    }
}
