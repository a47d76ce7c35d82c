/*
 * Runs TrackerClients against a local signal server through the Sessions rule and checks peer
 * handling. Covered are two peers joining each other's scheduler and HAVE, LOST, CHOKE and UNCHOKE
 * changing what each side knows. Further tests cover ten failures closing a peer on both sides,
 * two channels never connecting, the 30 s open timeout and the five-minute idle close. Each client
 * maps remote ids to DataChannelPeer objects; cross-thread results are polled with Await, while
 * timed paths advance the main looper.
 */
package com.galvilor.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import app.loader.DataChannelPeer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import support.Await;
import support.Sessions;
import support.Stats;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    @Rule
    public Sessions sessions = new Sessions();

    private final Stats statsOfB = new Stats();

    @Test
    public void twoPeersConnectAndJoinEachOthersScheduler() throws Exception {
        // pair returns only once each scheduler holds one peer.
        TrackerClient[] ab = sessions.pair(null, statsOfB);
        // B's statistics listener receives its peer list, which holds just A.
        Await.until("onPeers", () -> statsOfB.peers.equals(List.of("A")));
        assertTrue(ab[0].peers.get("B").isReady());
        assertTrue(ab[1].peers.get("A").isReady());

        // The README's example goes on the same way: a load through the scheduler, waited on.
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setHeader("Content-Type", "video/mp2t").setBody("segment-1"));
        http.start();
        Segment segment = new Segment(0, 1, http.url("/seg-1.ts").toString(), 4f);
        // Holding the monitor before loadSegment means a notify from the loader cannot slip in
        // between the check and the wait; a load already done skips the wait.
        synchronized (segment) {
            ab[0].getScheduler().loadSegment(segment, new HashMap<>());
            if (segment.getBuffer() == null && !segment.isCompleted()) segment.wait(10_000);
        }
        http.shutdown();
        assertEquals("segment-1", new String(segment.getBuffer()));
        // Once A has segment 1, B learns of it: B's view of A records a HAVE for 1.
        Await.until("HAVE at B", () -> ab[1].peers.get("A").hasHave(1L));
    }

    @Test
    public void haveLostChokeAndUnchokeChangeWhatIsKnownOfThePeer() throws Exception {
        TrackerClient[] ab = sessions.pair(null, statsOfB);
        DataChannelPeer bAtA = ab[0].peers.get("B");
        DataChannelPeer aAtB = ab[1].peers.get("A");
        // bAtA is A's handle on B, so what it sends lands in B's view of A.
        bAtA.sendHave(7);
        Await.until("HAVE", () -> aAtB.hasHave(7L));
        bAtA.sendLost(7);
        Await.until("LOST", () -> !aAtB.hasHave(7L));

        bAtA.sendChoke();
        // A choked peer is not ready, so B's scheduler has no peer it can use.
        Await.until("CHOKE", () -> !aAtB.isReady());
        assertFalse(ab[1].getScheduler().hasAvailablePeers());
        JSONObject unchoke = new JSONObject();
        unchoke.put("event", "UNCHOKE");
        // Handling an UNCHOKE event locally is enough to make the peer ready again.
        aAtB.handleEvent(unchoke);
        assertTrue(aAtB.isReady());
    }

    @Test
    public void tenFailuresSendCloseAndCloseRemovesThePeerOnBothSides() throws Exception {
        TrackerClient[] ab = sessions.pair(null, statsOfB);
        DataChannelPeer bAtA = ab[0].peers.get("B");
        // Nine failures stay under the limit, and 200 ms later B still counts A.
        for (int i = 0; i < 9; i++) bAtA.recordFailure();
        Thread.sleep(200);
        assertEquals(1, ab[1].getScheduler().getPeerCount());
        // The tenth failure sends CLOSE, and each side then drops the peer from both its scheduler
        // and its map.
        bAtA.recordFailure();
        Await.until("removed at B", () -> ab[1].getScheduler().getPeerCount() == 0 && ab[1].peers.isEmpty());
        Await.until("removed at A", () -> ab[0].getScheduler().getPeerCount() == 0 && ab[0].peers.isEmpty());
    }

    @Test
    public void anotherChannelInMetadataDisconnects() throws Exception {
        TrackerClient a = sessions.start("A", "live-1", null);
        // A different channel from A's "live-1".
        TrackerClient b = sessions.start("B", "live-2", null);
        a.connectPeer("B");
        Await.until("B knows A", () -> b.peers.containsKey("A"));
        // The loopback opens within milliseconds; each side then sees the other's channel.
        Thread.sleep(500);
        DataChannelPeer bAtA = a.peers.get("B");
        DataChannelPeer aAtB = b.peers.get("A");
        // Neither side marks the other connected, so the HAVE is ignored and neither scheduler
        // counts a peer.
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
        TrackerClient a = sessions.start("A", "live-1", null);
        // No client has this id, so the channel never opens.
        a.connectPeer("nobody");
        // At 29 s of looper time the entry remains; one more second removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(a.peers.containsKey("nobody"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(a.peers.containsKey("nobody"));
    }

    @Test
    public void reportTaskClosesPeerIdleOverFiveMinutes() throws Exception {
        TrackerClient[] ab = sessions.pair(null, statsOfB);
        // B's record of A is backdated past 300 s of inactivity; 15 s of looper time then lets the
        // periodic check close it on both sides.
        ab[1].peers.get("A").lastActiveTime = System.currentTimeMillis() - 301_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Await.until("idle peer closed", () -> ab[0].peers.isEmpty() && ab[1].peers.isEmpty());
    }
}
