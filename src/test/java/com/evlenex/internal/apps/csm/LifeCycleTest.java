/*
 * Drives the container through CONTAINER.execute commands and checks what the app does at each
 * step: app and feature lifecycle events, URL-scheme and push events, and the local TCP bridge run
 * by MFSTCPServer. Results are seen in the JS and NAVIGATION lines the container prints, found
 * with mark and await. On the bridge, a client sends a percent-encoded message ending in eom, the
 * message reaches JavaScript as JSON through CSM.fmResult, and sendResponse writes the reply to
 * that client and closes it. A reply is needed before the next client's message is handed over.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import oracle.adfmf.application.PushNotificationConfig;
import oracle.adfmf.framework.event.EventSourceFactory;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 7: what the container starts and delivers. */
class LifeCycleTest extends ContainerTestBase {

    @Test
    void startRegistersTheUrlAndPushListeners() {
        // Checks that starting the app has added an OpenURL listener and a
        // PushNotificationListener.
        assertFalse(EventSourceFactory.getEventSource("OpenURL").getListeners().isEmpty());
        assertTrue(EventSourceFactory.getEventSource("NativePushNotification").getListeners().stream()
                   .anyMatch(l -> l instanceof PushNotificationListener));
    }

    @Test
    void deactivateKeepsTheKeyAndStopsTheBridgeUntilActivate() throws Exception {
        int port = freePort();
        MFSTCPServer.startServer("" + port);
        roundTrip(port);
        CSMDBUtil.setState("aes256:kept");
        // Deactivation sets the refresh flag and closes the bridge's port, as the refused
        // connection shows.
        CONTAINER.execute("app deactivate");
        assertTrue(LifeCycleListenerImpl.isApprefreshReq());
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
        CSMDBUtil.resetState();
        // Activation restores the main key that was set before deactivation, even though
        // resetState cleared it in between.
        CONTAINER.execute("app activate");
        assertEquals("aes256:kept", CSMDBUtil.getState());
        roundTrip(port);
        // a reply pending over deactivate and activate reaches its client, and then one client at a time is served
        int m = mark();
        try (Socket pending = connect(port)) {
            // %3D is = and %7C is |, so "p%3D1%7Ceom" is the pair p=1 followed by the end marker.
            pending.getOutputStream().write("p%3D1%7Ceom".getBytes());
            await(m, "JS CSM.fmResult(\"{\\\"p\\\":\\\"1\\\"}\")");
            CONTAINER.execute("app deactivate");
            CONTAINER.execute("app activate");
            // A reply still reaches a client that was pending over a deactivate and activate.
            MFSTCPServer.sendResponse("P");
            assertEquals("P", new String(pending.getInputStream().readAllBytes()));
        }
        // Gives the bridge time to listen again after the pending client closes.
        Thread.sleep(500);
        try (Socket one = connect(port); Socket two = connect(port)) {
            one.setSoTimeout(3000);
            one.getOutputStream().write("a%3D1%7Ceom".getBytes());
            await(m, "JS CSM.fmResult(\"{\\\"a\\\":\\\"1\\\"}\")");
            two.getOutputStream().write("b%3D2%7Ceom".getBytes());
            // The second client's message must not reach JavaScript before the first one gets its
            // reply.
            Thread.sleep(300);
            MFSTCPServer.sendResponse("A");
            assertEquals("A", new String(one.getInputStream().readAllBytes()));
            await(m, "JS CSM.fmResult(\"{\\\"b\\\":\\\"2\\\"}\")");
            MFSTCPServer.sendResponse("B");
            assertEquals("B", new String(two.getInputStream().readAllBytes()));
        }
        MFSTCPServer.stopServer();
    }

    @Test
    void pushRegistersWithTheSavedSenderId() {
        assertEquals("S:", CSMDBUtil.saveGCMClientId("sender-77"));
        // The sender id saved above is what the listener gives as its source authorization id.
        assertEquals("sender-77", ((PushNotificationConfig) new LifeCycleListenerImpl()).getSourceAuthorizationId());
    }

    @Test
    void featureListenersCallTheirJavaScript() throws Exception {
        int m = mark();
        CONTAINER.execute("feature CSM deactivate");
        CONTAINER.execute("feature Custom activate");
        CONTAINER.execute("feature External activate");
        CONTAINER.execute("feature Chatbot deactivate");
        await(m, "JS CSM.CSMDeactivated()");
        await(m, "JS Custom.customFeatureActivated()");
        await(m, "JS External.launchURL()");
        await(m, "NAVIGATION BAR shown");
        await(m, "NAVIGATION BAR hidden");
    }

    @Test
    void urlSchemeGivesBarcodeOrParameters() throws Exception {
        int m = mark();
        // A barcode parameter goes to CSM.scanResult; any other query goes to CSM.mfsURLScheme as
        // its raw query string.
        CONTAINER.execute("event OpenURL message csm://x?barcode=42");
        CONTAINER.execute("event OpenURL message csm://x?a=1&b=2");
        await(m, "JS CSM.scanResult(\"42\")");
        await(m, "JS CSM.mfsURLScheme(\"a=1&b=2\")");
    }

    @Test
    void pushTokenAndMessagesAreKeptAndStored() throws Exception {
        // No token has arrived yet, so the answer is a bare "E:".
        assertEquals("E:", CSMDBUtil.getPushToken());
        login("pusher");
        sql("create table CSM_PUSH_NFN_INFO(JSON_DATA, CREATION_DATE)");
        int m = mark();
        CONTAINER.execute("event NativePushNotification open tok-1");
        await(m, "JS CSM.JSCBInvoker(\"pushTokenReceived('tok-1')\")");
        assertEquals("S:tok-1", CSMDBUtil.getPushToken());
        // The message is stored as JSON text in CSM_PUSH_NFN_INFO, which the test creates after
        // logging in.
        CONTAINER.execute("event NativePushNotification message {\"alert\":\"hi\"}");
        await(m, "JS CSM.pushMessageReceived()");
        String rows = sql("select JSON_DATA, CREATION_DATE from CSM_PUSH_NFN_INFO");
        assertTrue(rows.contains("\"JSON_DATA\":unescape(atob(\"" + b64("{\"alert\":\"hi\"}") + "\"))"), rows);
        assertTrue(rows.startsWith("S:var rows={length:1,"), rows);
    }

    @Test
    void tcpBridgeHandsTheMessageToJavaScriptAndTheReplyBack() throws Exception {
        int port = freePort();
        MFSTCPServer.startServer("" + port);
        roundTrip(port);
        // Finds a non-loopback IPv4 address, if any, to show that the bridge accepts only local
        // connections.
        InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
            .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        if (outside != null) {
            assertThrows(IOException.class, () -> new Socket(outside, port).close());
        }
        // a client that leaves before the end marker, or sends a bad escape, is closed and the next one served
        connect(port).close();
        try (Socket bad = connect(port)) {
            bad.setSoTimeout(3000);
            // "%zz" is not a valid escape, so the bridge closes the connection and the read gets
            // end of stream.
            bad.getOutputStream().write("a%zz%7Ceom".getBytes());
            assertEquals(-1, bad.getInputStream().read());
        }
        int m = mark();
        try (Socket split = connect(port)) {
            // The escape %7C is split between two writes, and the bridge still joins the parts
            // into one message.
            split.getOutputStream().write("a%3D1%7".getBytes());
            Thread.sleep(300);
            split.getOutputStream().write("Cb%3D2%7Ceom".getBytes());
            await(m, "JS CSM.fmResult(\"{\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"2\\\"}\")");
            MFSTCPServer.sendResponse("OK");
        }
        roundTrip(port);
        MFSTCPServer.stopServer();
    }

    /** Sends the bridge a message, sees it reach JavaScript and the reply come back: the bridge then listens again. */
    static void roundTrip(int port) throws Exception {
        int m = mark();
        try (Socket client = connect(port)) {
            client.getOutputStream().write("a%3D1%7Cb%3D2%7Ceom".getBytes());
            await(m, "JS CSM.fmResult(\"{\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"2\\\"}\")");
            MFSTCPServer.sendResponse("OK");
            assertEquals("OK", new String(client.getInputStream().readAllBytes()));
        }
    }

    /** Connects once the bridge's thread listens. */
    static Socket connect(int port) throws Exception {
        // Tries up to 42 times, 50 ms apart, about two seconds, since the bridge listens on its
        // own thread.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                if (i > 40) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
