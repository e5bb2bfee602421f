/*
 * Stand-in for the app's server, which can't be had here: a small echo server on the loopback
 * address. It reads frames in NettyEncoder's format (a 4-byte big-endian length that counts those
 * 4 bytes, then the text) and writes each frame back unchanged to the connection it came from.
 *
 * Run alone:  java stubs/EchoServer.java 9000     (port 0: any free port, printed)
 * The tests compile it too and start it in-process.
 */
package org.caltario.netty.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EchoServer implements AutoCloseable {

    private final ServerSocket server;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public EchoServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                connections.add(socket);
                start(() -> echo(socket));
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void echo(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                byte[] text = new byte[length - 4];
                in.readFully(text);
                out.writeInt(length);
                out.write(text);
                out.flush();
            }
        } catch (IOException dropped) {
            // the client went away, or the connection was dropped
        } finally {
            connections.remove(socket);
        }
    }

    // Stops listening and drops every open connection.
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : connections) socket.close();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "echo-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        EchoServer server = new EchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EchoServer listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
