/*
 * Drives SlimNetty under Robolectric against an in-process EchoServer, which sends every frame
 * back unchanged. Messages take the form "key:text". Client uses the part before the colon as the
 * response key and records its hooks as strings in events. Request records responses, timeouts,
 * no-network calls and whether its callback ran on the main thread. Main-Looper work runs only
 * when a test idles it, so await pumps the Looper until a condition holds or ten seconds pass.
 * tearDown shuts SlimNetty down and waits for its event loop group before closing the server.
 */
package org.caltario.netty.main;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.caltario.netty.channel.ChannelClient;
import org.caltario.netty.request.RequestCallback;
import org.caltario.netty.request.RequestInter;
import org.caltario.netty.stubs.EchoServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SlimNettyTest {

    // 重连时发送的登录报文；它的回声是心跳
    private static final String LOGIN = "ping:login";

    private final Application app = RuntimeEnvironment.getApplication();
    private EchoServer server;
    private SlimNetty netty;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; builder() reads it back through getPort.
        server = new EchoServer(0);
    }

    @After
    public void tearDown() throws Exception {
        if (netty != null) {
            // The group is read before shutting down; it is null when no connection was ever
            // started, as in the no-network test.
            NioEventLoopGroup group = netty.getComponent().getGroup();
            netty.shutDownSocketFromUser();
            if (group != null) group.terminationFuture().await(10, SECONDS);
        }
        server.close();
    }

    @Test
    public void builderRefusesANullHost() {
        // The builder rejects the null host itself, before build is reached.
        assertThrows(IllegalArgumentException.class, () -> new SlimNetty.Builder(app).host(null));
    }

    @Test
    public void requestsAreAnsweredOnTheMainThreadAndCancelledOnesAreNot() {
        connect(builder());

        Request cancelled = new Request("r2:cancelled"), further = new Request("r3:further");
        CountDownLatch hold = new CountDownLatch(1);
        // 在取消之前不读任何回应
        netty.getComponent().getChannel().channel().eventLoop().execute(() -> {
            // Parking the channel's event loop on the latch keeps the r2 echo from being handled
            // until cancelRequest("r2") has run, so the cancel cannot race the reply.
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        netty.sendRequest(cancelled);
        netty.cancelRequest("r2");
        // A null key must be tolerated without disturbing the other requests.
        netty.cancelRequest(null);
        netty.sendRequest(further);
        hold.countDown();
        // The echo server answers in order on one connection, so once r3's reply is handled, r2's
        // echo has already been read, and the empty list below shows it was dropped.
        await(() -> !further.responses.isEmpty());
        assertEquals(List.of("r3:further"), further.responses);
        assertTrue(cancelled.responses.isEmpty());
    }

    @Test
    public void sendRequestAnswersOnNoNetworkWhenNotConnectedOrWithoutANetwork() {
        // No client has been given, so no connection exists and the request is answered with
        // onNoNetwork once.
        netty = builder().build();
        Request notConnected = new Request("r1:x");
        netty.sendRequest(notConnected);
        assertEquals(1, notConnected.noNetwork);

        // With no active network reported, even the send that carries a client gets onNoNetwork,
        // and the null group below shows no connection was started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Request first = new Request("r2:y"), further = new Request("r3:z");
        netty.sendRequest(first, new Client(netty));
        netty.sendRequest(further);
        assertEquals(1, first.noNetwork);
        assertEquals(1, further.noNetwork);
        assertNull(netty.getComponent().getGroup());
    }

    @Test
    public void heartbeatsAndPushesStopAtTheirHooks() {
        // With a 200 ms all-idle time, sendHeartbeat is expected to be called while no request is
        // pending.
        Client client = connect(builder().freeTimeAll(200));
        await(() -> client.events.contains("sendHeartbeat"));

        // The echo "ping:1" goes to dealHeartbeat and "push:news" goes to dealPushFromServer; the
        // push request gets no onResponse because that hook returned true.
        netty.flushHeartbeat(new Request("ping:1"));
        Request push = new Request("push:news");
        netty.sendRequest(push);
        await(() -> client.events.contains("heartbeat ping:1") && client.events.contains("push push:news"));
        assertTrue(push.responses.isEmpty());
    }

    @Test
    public void readIdleTimesOutOldRequestsOnTheMainThread() {
        // Read and write idle fire after 300 ms, and requests time out after 100 ms.
        netty = builder().freeTimeRead(300).freeTimeWrite(300).timeoutNormal(100).build();
        Client client = new Client(netty);
        // 回应带着另一个key，请求留在队列里直到超时
        Request unanswered = new Request("t1", "other:reply");
        netty.sendRequest(unanswered, client);
        // NettyState is static; this waits until the connection counts as up.
        await(NettyState::getNetState);
        // 没有key的请求用自动生成的key入队
        Request noKey = new Request(null, "other:no key");
        netty.sendRequest(noKey);
        // 已被dealHeartbeat处理的心跳也留在队列里，它没有callback
        netty.flushHeartbeat(new Request("ping:1"));
        // "other:reply" carries key "other", not "t1", so nothing answers t1 and it must time out
        // on the main thread.
        await(() -> unanswered.timeouts > 0 && noKey.timeouts > 0 && client.events.contains("heartbeat ping:1"));
        assertTrue(unanswered.onMainThread);
        assertTrue(unanswered.responses.isEmpty());
        await(() -> client.events.containsAll(List.of("freeRead", "freeWrite")));

        // 超时的请求已出队：之后的读空闲不再超时，迟到的回应也不再回调
        long reads = freeReads(client);
        await(() -> freeReads(client) > reads);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, unanswered.timeouts);
        // flushHeartbeat sends a frame keyed "t1" without queuing a request; it does not start
        // with "ping", so dealHeartbeat returns false for its echo.
        netty.flushHeartbeat(new Request(null, "t1:late"));
        Request after = new Request("r2:after");
        netty.sendRequest(after);
        // Because replies come back in order, the late t1 echo is already handled once r2's reply
        // arrives.
        await(() -> !after.responses.isEmpty());
        assertTrue(unanswered.responses.isEmpty());
    }

    /**
     * Counts the freeRead entries recorded so far.
     */
    private static long freeReads(Client client) {
        return client.events.stream().filter("freeRead"::equals).count();
    }

    @Test
    public void afterADropOrAFailureTheClientReconnectsAndLogsIn() throws Exception {
        Client client = connect(builder().timeReconnect(500));
        int port = server.getPort();

        // 服务端暂时离开：第一次重连失败，3秒后再试
        server.close();
        // The closed server drops the connection, so the inactive hook fires and the 500 ms
        // reconnect attempt fails.
        reconnectAfter(client, "inactive");
        assertFalse(netty.getComponent().getChannel().await().isSuccess());
        server = new EchoServer(port);
        // With the server back on the same port, advancing 3000 ms reaches the retry.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertLoggedInAgain(client);

        // An exception fired into the pipeline must give the same reconnect path as a dropped
        // connection, including the inactive hook.
        netty.getComponent().getChannel().channel().pipeline().fireExceptionCaught(new IOException("reset"));
        reconnectAfter(client, "exception");
        assertLoggedInAgain(client);
    }

    private void reconnectAfter(Client client, String hook) {
        await(() -> client.events.contains(hook) && client.events.contains("inactive"));
        assertFalse(NettyState.getNetState());
        // 500 ms matches timeReconnect(500) in the reconnect test, so a reconnect scheduled on the
        // main Looper runs now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void assertLoggedInAgain(Client client) {
        // sendHeartbeat returns LOGIN, and its echo starts with "ping", so this entry shows the
        // login went out on the new connection.
        await(() -> client.events.contains("heartbeat " + LOGIN));
        assertTrue(NettyState.getNetState());
        // Clearing events keeps the next reconnect check from matching the entries already
        // recorded.
        client.events.clear();

        Request again = new Request("r2:again");
        netty.sendRequest(again);
        await(() -> !again.responses.isEmpty());
    }

    @Test
    public void userShutdownClosesTheConnectionWithoutReconnecting() throws Exception {
        Client client = connect(builder().timeReconnect(100));
        Channel channel = netty.getComponent().getChannel().channel();
        NioEventLoopGroup group = netty.getComponent().getGroup();

        netty.shutDownSocketFromUser();
        // Waits for the event loop group to finish terminating before checking the channel.
        assertTrue(group.terminationFuture().await(10, SECONDS));
        assertFalse(channel.isOpen());
        // Ten seconds is far beyond the 100 ms reconnect time, so any reconnect would have
        // happened by now.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(netty.getComponent().getChannel());
        assertFalse(client.events.contains("inactive"));
    }

    @Test
    public void noFirstMessageWithinTimeoutFirstShutsTheConnectionForGood() throws Exception {
        // This socket accepts but never writes, so no first message ever arrives; its 5 s accept
        // timeout stops the test from hanging.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            netty = new SlimNetty.Builder(app).host("localhost").port(silent.getLocalPort())
                    .timeoutFirst(1000).timeReconnect(100).build();
            netty.sendRequest(new Request("r1:hello"), new Client(netty));
            try (Socket accepted = silent.accept()) {
                NioEventLoopGroup group = netty.getComponent().getGroup();
                // Advancing the Looper by timeoutFirst should make the client shut the group down
                // for good.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
                assertTrue(group.terminationFuture().await(10, SECONDS));
                accepted.setSoTimeout(5000);
                InputStream in = accepted.getInputStream();
                // Reading until end of stream confirms the client closed its side.
                while (in.read() != -1) { }
            }
            // After ten more seconds at a 100 ms reconnect time, no second connection may arrive,
            // so this accept must time out.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            silent.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, silent::accept);
        }
    }

    @Test
    public void debugLogsUnderTheNettyTagOnlyWhenAskedTo() {
        // No client is passed, so no connection is made; the log check covers only the "netty"
        // tag, as captured by ShadowLog.
        new SlimNetty.Builder(app).host("localhost").debug(false).build().sendRequest(new Request("r1:x"));
        assertTrue(ShadowLog.getLogsForTag("netty").isEmpty());
        new SlimNetty.Builder(app).host("localhost").debug(true).build().sendRequest(new Request("r1:x"));
        assertFalse(ShadowLog.getLogsForTag("netty").isEmpty());
    }

    /************************************ 辅助 **************************************/

    private SlimNetty.Builder builder() {
        // Reads the server's port on each call, which stays the same when the server is reopened
        // on that port.
        return new SlimNetty.Builder(app).host("localhost").port(server.getPort());
    }

    private Client connect(SlimNetty.Builder builder) {
        // Stored in the field so tearDown shuts this instance down.
        netty = builder.build();
        Client client = new Client(netty);
        Request first = new Request("r1:hello");
        netty.sendRequest(first, client);
        await(() -> !first.responses.isEmpty());
        assertEquals(List.of("r1:hello"), first.responses);
        assertTrue(first.onMainThread);
        return client;
    }

    // 让主线程的Looper运行，直到条件成立
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // The Looper is idled before each check so posted callbacks can make the condition
            // true.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not met in time");
    }

    // 报文形如 "key:text"；以ping开头的是心跳，以push开头的是服务端推送
    private static final class Client extends ChannelClient {
        /**
         * Other threads may append while the test thread reads, so a copy-on-write list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        Client(SlimInter netty) {
            super(netty);
        }

        @Override public void channelException() { events.add("exception"); }
        @Override public void channelInactive() { events.add("inactive"); }
        @Override public String sendHeartbeat() { events.add("sendHeartbeat"); return LOGIN; }
        @Override public void freeRead() { events.add("freeRead"); }
        @Override public void freeWrite() { events.add("freeWrite"); }
        /**
         * "r1:hello" gives "r1"; text without a colon is its own key.
         */
        @Override public Object getRequestKey(Object obj) { return obj.toString().split(":")[0]; }
        @Override public ChannelClient getChannelClient() { return this; }

        @Override
        public boolean dealHeartbeat(Object obj) {
            // events.add always returns true, so the result depends only on the prefix, and the
            // event is recorded only when it matches.
            return obj.toString().startsWith("ping") && events.add("heartbeat " + obj);
        }

        @Override
        public boolean dealPushFromServer(Object obj) {
            return obj.toString().startsWith("push") && events.add("push " + obj);
        }
    }

    private static final class Request implements RequestInter, RequestCallback {
        final String key, text;
        final List<Object> responses = new CopyOnWriteArrayList<>();
        volatile boolean onMainThread;
        volatile int noNetwork, timeouts;

        Request(String text) {
            // The key is the text before the first colon, so "r2:cancelled" gets "r2".
            this(text.split(":")[0], text);
        }

        /**
         * A null key is allowed; the test with a request that has no key relies on it.
         */
        Request(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override public Object getRequestQueueKey() { return key; }
        @Override public String getRequestJson() { return text; }
        @Override public RequestCallback getRequestCallback() { return this; }
        @Override public void onNoNetwork() { noNetwork++; }

        @Override
        public void onResponse(Object obj) {
            // Records whether this callback ran on the main Looper's thread.
            onMainThread = Looper.getMainLooper().isCurrentThread();
            responses.add(obj);
        }

        @Override
        public void onTimeout() {
            onMainThread = Looper.getMainLooper().isCurrentThread();
            timeouts++;
        }
    }
}
