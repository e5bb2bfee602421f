/*
 * The example: the calling app's part, with Robolectric standing in for the Android app.
 * Start the stub server first, then run this against it:
 *
 *   java stubs/EchoServer.java 9000
 *   mvn -q test -Dtest=EchoExample -Dport=9000      (-Dhost=... too; defaults: localhost, 9000)
 */
package org.caltario.netty.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.caltario.netty.channel.ChannelClient;
import org.caltario.netty.main.SlimInter;
import org.caltario.netty.main.SlimNetty;
import org.caltario.netty.request.RequestCallback;
import org.caltario.netty.request.RequestInter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EchoExample {

    // two responses, one heartbeat reply and one push
    private final CountDownLatch received = new CountDownLatch(4);

    @Test
    public void run() throws Exception {
        SlimNetty netty = new SlimNetty.Builder(RuntimeEnvironment.getApplication())
                .host(System.getProperty("host", "localhost"))
                .port(Integer.getInteger("port", 9000))
                .build();
        AppClient client = new AppClient(netty);
        // Only this first request is given the client. The follow-ups are sent from its
        // onResponse, after the echo has arrived, so they reuse the open connection.
        netty.sendRequest(new AppRequest("1", "{\"key\":\"1\",\"text\":\"hello\"}") {
            @Override
            public void onResponse(Object obj) {
                // super.onResponse prints the response and counts the latch down once.
                super.onResponse(obj);
                // connected: further requests go over the same connection
                netty.sendRequest(new AppRequest("2", "{\"key\":\"2\",\"text\":\"again\"}"));
                // the echo server sends this one back, so it arrives as a push
                netty.sendRequest(new AppRequest("3", "{\"key\":\"3\",\"push\":\"news\"}"));
                // The echo of this message contains "ping", so dealHeartbeat takes it as the
                // heartbeat reply and counts the latch down.
                netty.flushHeartbeat(new AppRequest("4", "{\"key\":\"4\",\"ping\":1}"));
            }
        }, client);

        // Responses are delivered through the main Looper, which runs under Robolectric only when
        // idled. So this loop idles it, waits briefly, and gives up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (received.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            received.await(10, TimeUnit.MILLISECONDS);
        }
        // Shuts down whether or not all four arrived; the printed count says how many are missing.
        netty.shutDownSocketFromUser();
        System.out.println(received.getCount() == 0 ? "all received" : "missing " + received.getCount());
    }

    /**
     * Every handler ends here, so each printed message takes one count off the latch.
     */
    private void print(String what, Object obj) {
        System.out.println(what + " " + obj + " on thread " + Thread.currentThread().getName());
        received.countDown();
    }

    private final class AppClient extends ChannelClient {

        AppClient(SlimInter netty) {
            super(netty);
        }

        @Override public void channelException() { }
        @Override public void channelInactive() { }
        @Override public String sendHeartbeat() { return "{\"key\":\"login\",\"ping\":0}"; }
        @Override public void freeRead() { }
        @Override public void freeWrite() { }
        @Override public ChannelClient getChannelClient() { return this; }

        @Override
        public Object getRequestKey(Object obj) {
            try {
                // optString gives "" when the "key" field is missing; a message that is not JSON
                // gives null.
                return new JSONObject(obj.toString()).optString("key");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean dealHeartbeat(Object obj) {
            // This is a plain substring test: a message with "ping" anywhere, in a key or a value,
            // counts as a heartbeat reply.
            if (!obj.toString().contains("ping")) return false;
            print("heartbeat reply", obj);
            return true;
        }

        @Override
        public boolean dealPushFromServer(Object obj) {
            // Returning true stops the message here, so the request it echoes never gets
            // onResponse.
            if (!obj.toString().contains("push")) return false;
            print("push", obj);
            return true;
        }
    }

    /**
     * Each request is its own callback. Its queue key equals the "key" field of its JSON, which
     * getRequestKey reads back from the echo.
     */
    private class AppRequest implements RequestInter, RequestCallback {
        private final String key, json;

        AppRequest(String key, String json) {
            this.key = key;
            this.json = json;
        }

        @Override public Object getRequestQueueKey() { return key; }
        @Override public String getRequestJson() { return json; }
        @Override public RequestCallback getRequestCallback() { return this; }
        @Override public void onResponse(Object obj) { print("response", obj); }
        @Override public void onNoNetwork() { System.out.println("no network for request " + key); }
        @Override public void onTimeout() { System.out.println("request " + key + " timed out"); }
    }
}
