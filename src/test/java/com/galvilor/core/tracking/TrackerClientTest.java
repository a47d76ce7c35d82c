package com.galvilor.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.loader.DataChannelPeer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import signalserver.SignalServer;
import support.Await;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    private SignalServer server;
    private final P2pConfig config = new P2pConfig();
    private final List<TrackerClient> clients = new ArrayList<>();
    private volatile List<String> peersOfB = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new SignalServer(0);
        config.setWsSignalerAddr(server.startAndWait());
        config.setMaxPeerConns(2);
    }

    @After
    public void stop() throws Exception {
        for (TrackerClient client : clients) client.destroy();
        server.stop(1000);
    }

    private TrackerClient start(String id, String channel, P2pStatisticsListener stats) throws Exception {
        TrackerClient client = new TrackerClient(RuntimeEnvironment.getApplication(), id, channel, config, stats);
        clients.add(client);
        Await.until(id + " on the signal server", () -> server.isConnected(id));
        return client;
    }

    private TrackerClient[] connected() throws Exception {
        TrackerClient a = start("A", "live-1", null);
        TrackerClient b = start("B", "live-1", new P2pStatisticsListener() {
            @Override
            public void onHttpDownloaded(long kb) {
            }

            @Override
            public void onP2pDownloaded(long kb) {
            }

            @Override
            public void onP2pUploaded(long kb) {
            }

            @Override
            public void onPeers(List<String> peers) {
                peersOfB = peers;
            }
        });
        a.connectPeer("B");
        Await.until("both joined", () -> a.getScheduler().getPeerCount() == 1 && b.getScheduler().getPeerCount() == 1);
        return new TrackerClient[] {a, b};
    }

    @Test
    public void twoPeersConnectAndJoinEachOthersScheduler() throws Exception {
        TrackerClient[] ab = connected();
        Await.until("onPeers", () -> peersOfB.equals(List.of("A")));
        assertTrue(ab[0].peers.get("B").isReady());
        assertTrue(ab[1].peers.get("A").isReady());

        // The README's example goes on the same way: a load through the scheduler, waited on.
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setHeader("Content-Type", "video/mp2t").setBody("segment-1"));
        http.start();
        Segment segment = new Segment(0, 1, http.url("/seg-1.ts").toString(), 4f);
        synchronized (segment) {
            ab[0].getScheduler().loadSegment(segment, new HashMap<>());
            if (segment.getBuffer() == null && !segment.isCompleted()) segment.wait(10_000);
        }
        http.shutdown();
        assertEquals("segment-1", new String(segment.getBuffer()));
        Await.until("HAVE at B", () -> ab[1].peers.get("A").hasHave(1L));
    }

    @Test
    public void haveLostChokeAndUnchokeChangeWhatIsKnownOfThePeer() throws Exception {
        TrackerClient[] ab = connected();
        DataChannelPeer bAtA = ab[0].peers.get("B");
        DataChannelPeer aAtB = ab[1].peers.get("A");
        bAtA.sendHave(7);
        Await.until("HAVE", () -> aAtB.hasHave(7L));
        bAtA.sendLost(7);
        Await.until("LOST", () -> !aAtB.hasHave(7L));

        bAtA.sendChoke();
        Await.until("CHOKE", () -> !aAtB.isReady());
        assertFalse(ab[1].getScheduler().hasAvailablePeers());
        JSONObject unchoke = new JSONObject();
        unchoke.put("event", "UNCHOKE");
        aAtB.handleEvent(unchoke);
        assertTrue(aAtB.isReady());
    }

    @Test
    public void tenFailuresSendCloseAndCloseRemovesThePeerOnBothSides() throws Exception {
        TrackerClient[] ab = connected();
        DataChannelPeer bAtA = ab[0].peers.get("B");
        for (int i = 0; i < 9; i++) bAtA.recordFailure();
        Thread.sleep(200);
        assertEquals(1, ab[1].getScheduler().getPeerCount());
        bAtA.recordFailure();
        Await.until("removed at B", () -> ab[1].getScheduler().getPeerCount() == 0 && ab[1].peers.isEmpty());
        Await.until("removed at A", () -> ab[0].getScheduler().getPeerCount() == 0 && ab[0].peers.isEmpty());
    }

    @Test
    public void anotherChannelInMetadataDisconnects() throws Exception {
        TrackerClient a = start("A", "live-1", null);
        TrackerClient b = start("B", "live-2", null);
        a.connectPeer("B");
        Await.until("B knows A", () -> b.peers.containsKey("A"));
        // The loopback opens within milliseconds; each side then sees the other's channel.
        Thread.sleep(500);
        DataChannelPeer bAtA = a.peers.get("B");
        DataChannelPeer aAtB = b.peers.get("A");
        assertFalse(bAtA.connected);
        assertFalse(aAtB.connected);
        bAtA.sendHave(3);
        Thread.sleep(200);
        assertFalse(aAtB.hasHave(3L));
        assertEquals(0, a.getScheduler().getPeerCount());
        assertEquals(0, b.getScheduler().getPeerCount());
    }

    @Test
    public void peerWhoseChannelNeverOpensFailsAfterThirtySeconds() throws Exception {
        TrackerClient a = start("A", "live-1", null);
        a.connectPeer("nobody");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(a.peers.containsKey("nobody"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(a.peers.containsKey("nobody"));
    }

    @Test
    public void reportTaskClosesPeerIdleOverFiveMinutes() throws Exception {
        TrackerClient[] ab = connected();
        ab[1].peers.get("A").lastActiveTime = System.currentTimeMillis() - 301_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Await.until("idle peer closed", () -> ab[0].peers.isEmpty() && ab[1].peers.isEmpty());
    }
}
