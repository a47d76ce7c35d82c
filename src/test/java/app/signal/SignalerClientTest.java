/*
 * Exercises SignalerClient against a local SignalServer. Each signal is addressed to the sender's
 * own id, so it comes back through the listener as JSON. A subclass counts binary frames before
 * passing them on, which shows whether a reply arrived compressed or as text. The reconnect test
 * advances the main looper's clock to check the delay after an abnormal close, and that close()
 * stops a pending retry.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import signalserver.SignalServer;
import support.Await;

@RunWith(RobolectricTestRunner.class)
public class SignalerClientTest {

    private SignalServer server;
    private final P2pConfig config = new P2pConfig();
    /**
     * Thread-safe containers, because socket callbacks fill them on another thread while the test
     * polls.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger binaryFrames = new AtomicInteger();
    private final AtomicInteger closes = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; startAndWait returns the address the config
        // then points at.
        server = new SignalServer(0);
        config.setWsSignalerAddr(server.startAndWait());
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /**
     * Each call makes a new client, but all clients share the same message list and counters.
     */
    private SignalerClient client(String id) throws Exception {
        SignalerClient client = new SignalerClient(id, config) {
            @Override
            public void onMessage(ByteBuffer byteBuffer) {
                binaryFrames.incrementAndGet();
                // The super call must still run so the frame is unpacked into the JSONObject the
                // listener receives.
                super.onMessage(byteBuffer);
            }
        };
        client.setListener(new SignalerListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onClose() {
                closes.incrementAndGet();
            }

            @Override
            public void onMessage(JSONObject message) {
                received.add(message);
            }
        });
        return client;
    }

    @Test
    public void compressedSignalReachesListenerAsJson() throws Exception {
        SignalerClient a = client("a");
        assertTrue(a.connectBlocking());
        JSONObject data = new JSONObject();
        data.put("type", "offer");
        data.put("sdp", "token");
        // Sent after the compress request on the same connection, so it comes back deflated.
        a.sendSignal("a", data);
        Await.until("signal", () -> received.size() == 1);
        // One binary frame for one signal shows the reply came back compressed.
        assertEquals(1, binaryFrames.get());
        // The server adds from_peer_id with the sender's id and nests the payload under "data".
        assertEquals("a", received.get(0).getString("from_peer_id"));
        assertEquals("token", received.get(0).getJSONObject("data").getString("sdp"));
        a.close();
    }

    @Test
    public void plainTextWhenCompressionIsOff() throws Exception {
        // Set before the client is built and connected, so the client's session runs with
        // compression off.
        config.setSignalCompressed(false);
        SignalerClient a = client("a");
        assertTrue(a.connectBlocking());
        a.sendSignal("a", new JSONObject());
        Await.until("signal", () -> received.size() == 1);
        // With compression off, the reply arrives as text and no binary frame is counted.
        assertEquals(0, binaryFrames.get());
        a.close();
    }

    @Test
    public void abnormalCloseReconnectsAfterDelayAndCloseCancels() throws Exception {
        SignalerClient a = client("a");
        assertTrue(a.connectBlocking());
        // The server drops the connection, which the client treats as an abnormal close.
        server.drop("a");
        Await.until("close", () -> closes.get() == 1 && !server.isConnected("a"));
        // After 14 s of looper time no reconnect has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(server.isConnected("a"));
        // Another 46 s, 60 s in all, lets the reconnect posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        Await.until("reconnect", () -> server.isConnected("a"));

        server.drop("a");
        Await.until("second close", () -> closes.get() == 2);
        // close() after the second drop must cancel the retry; otherwise 400 s of looper time
        // would surely run it.
        a.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        // Real time for a connect started on another thread to reach the server before the check.
        Thread.sleep(300);
        assertFalse(server.isConnected("a"));
    }
}
