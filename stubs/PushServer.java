/*
 * Stand-in for the shop's WebSocket push server, which can't be had here. Not the real server.
 * Built on Java-WebSocket's server, it listens on loopback only, answers "ping" with "pong" and pushes
 * each text given to push() (each line of its standard input when run by hand) to every connected client.
 * Start: see README.md (it needs Java-WebSocket on the class path).
 */
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PushServer extends WebSocketServer {

    public PushServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public void push(String text) {
        broadcast(text);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if ("ping".equals(message)) {
            conn.send("pong");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("push server: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("push server: ws://127.0.0.1:" + getPort());
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8887);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.push(line);
        }
        server.stop();
    }
}
