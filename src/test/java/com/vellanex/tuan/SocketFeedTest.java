/*
 * Robolectric test of the app's WebSocket feed: pushed JSON must reach the page as a NativeSocket
 * message, pong must not, and the client must reconnect after a drop, send ping heartbeats and
 * close when the activity is destroyed.
 */
package com.vellanex.tuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class SocketFeedTest {
    private PushServer server;

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
    }

    @Test
    public void pushedTextsReachThePageAcrossADroppedConnection() throws Exception {
        int port;
        // Takes a free port and releases it, so the app gets the address before the server starts
        // and must keep trying until it can connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Page page = new Page();
        page.post("socket_url", "ws://127.0.0.1:" + port);
        List<String> received = new CopyOnWriteArrayList<>();
        // Records every text the client sends, then keeps the base class's pong reply to ping.
        server = new PushServer(port) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                super.onMessage(conn, message);
            }
        };
        server.start();
        Page.await("the app to connect", () -> server.getConnections().size() == 1);

        server.push("pong");
        server.push("{\"orderId\":1}");
        assertEquals("javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__("
                + "{\"module\":\"NativeSocket\",\"data\":{\"orderId\":1}})", page.awaitSent("orderId\":1"));
        assertFalse(page.sent.toString(), page.sent.toString().contains("pong"));

        WebSocket dropped = server.getConnections().iterator().next();
        dropped.close();
        // Reconnection is proven by exactly one connection that is not the dropped object.
        Page.await("the app to connect again",
                () -> server.getConnections().size() == 1 && !server.getConnections().contains(dropped));
        server.push("{\"orderId\":2}");
        page.awaitSent("orderId\":2");
        Page.await("the heartbeat", () -> received.contains("ping"));

        // Runs the activity to destroyed; the app must then close its socket without any action
        // from the server.
        page.controller.pause().stop().destroy();
        Page.await("the socket to close", () -> server.getConnections().isEmpty());
    }
}
