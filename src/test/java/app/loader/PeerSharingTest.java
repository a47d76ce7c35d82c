/*
 * Robolectric tests of two sessions, A and B, sharing segments over data channels. HTTP comes from
 * a MockWebServer whose dispatcher builds each body from the SN in the path. The tests cover a
 * segment served peer to peer, a fallback to HTTP when a peer lacks a piece, and a timed-out peer
 * load finished by HTTP Range. They also cover reports from peers already gone, VOD prefetch
 * bounded by the last SN, waiting for a prefetch in flight, and live loads that wait for a HAVE.
 * Request counts show which segments came over HTTP, and buffered sets the shared countdown before
 * loads that may go to a peer.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Loads.body;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.tracking.TrackingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.net.CountdownTimer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import support.Await;
import support.Loads;
import support.Sessions;
import support.Stats;

@RunWith(RobolectricTestRunner.class)
public class PeerSharingTest {

    @Rule
    public Sessions sessions = new Sessions();
    private final MockWebServer http = new MockWebServer();
    private final Stats statsA = new Stats();
    private final Stats statsB = new Stats();

    /**
     * SNs whose body is delayed 1.5 s; a concurrent set, since the server's threads read it while
     * tests write it.
     */
    private final Set<Long> slow = ConcurrentHashMap.newKeySet();
    /**
     * 66 536 bytes: four 16 384-byte pieces plus 1000 bytes make five pieces, and traffic reports
     * round the total down to 64 KB.
     */
    private static final int SIZE = 65_536 + 1000;

    /**
     * Serves /seg-SN.ts as body(SIZE, SN), from the Range's start when one is asked for.
     */
    @Before
    public void startHttp() throws Exception {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Keeps only the digits, so /seg-12.ts gives 12; the paths here have no query to
                // add more.
                long sn = Long.parseLong(request.getPath().replaceAll("\\D", ""));
                byte[] data = body(SIZE, sn);
                String range = request.getHeader("Range");
                // An open Range such as bytes=32768- gives its start, 32768, and the body is then
                // sent from there with a 206.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setHeader("Content-Type", "video/mp2t")
                        .setBody(new Buffer().write(Arrays.copyOfRange(data, from, data.length)));
                return slow.contains(sn) ? response.setBodyDelay(1500, TimeUnit.MILLISECONDS) : response;
            }
        });
        http.start();
    }

    @After
    public void stopHttp() throws Exception {
        http.shutdown();
    }

    private Segment segment(long sn) {
        return new Segment(0, sn, http.url("/seg-" + sn + ".ts").toString(), 4f);
    }

    /**
     * Sets the buffered time the scheduler reads on the next load.
     */
    private static void buffered(float seconds) {
        CountdownTimer.getInstance().markStart();
        CountdownTimer.getInstance().setSeconds(seconds);
    }

    @Test
    public void segmentLoadedByOnePeerIsServedToTheOther() throws Exception {
        TrackerClient[] ab = sessions.pair(statsA, statsB);
        PeerScheduler b = ab[1].getScheduler();
        Loads.load(ab[0].getScheduler(), segment(1));
        // B has to know that A holds SN 1 before it can ask A for it.
        Await.until("HAVE at B", () -> b.peerManager.getPeer("A").hasHave(1L));

        buffered(9);
        Segment fromPeer = Loads.load(b, segment(1));
        assertArrayEquals(body(SIZE, 1), fromPeer.getBuffer());
        assertTrue(b.cachedSNs.contains(1L));
        assertTrue(b.segmentCache.hasSegment(fromPeer.getSegId(), fromPeer.getKeyForDiskCache()));
        // 64 KB each way, for the 66 536 bytes.
        Await.until("traffic reported", () -> statsB.p2pDownloaded.get() == 64 && statsA.p2pUploaded.get() == 64);
        // Only A's own load reached the server; B's copy came from A.
        assertEquals(1, http.getRequestCount());
    }

    @Test
    public void pieceNotFoundFallsBackToHttp() throws Exception {
        TrackerClient[] ab = sessions.pair(statsA, statsB);
        PeerScheduler b = ab[1].getScheduler();
        // A announces 5 without holding it, so B's request gets a piece-not-found.
        ab[0].getScheduler().peerManager.getPeer("B").sendHave(5);
        Await.until("HAVE at B", () -> b.peerManager.getPeer("A").hasHave(5L));
        buffered(9);
        assertArrayEquals(body(SIZE, 5), Loads.load(b, segment(5)).getBuffer());
        // B dropped the false HAVE and took 5 over HTTP.
        assertFalse(b.peerManager.getPeer("A").hasHave(5L));
        assertEquals(1, http.getRequestCount());
    }

    @Test
    public void dataTimeoutContinuesByRangeFromHeldPieces() throws Exception {
        TrackingUtils.setPartialCacheEnabled(true);
        PeerScheduler b = sessions.start("B", "live-1", statsB).getScheduler();
        // A holder whose channel never opens: it sends two 16 KB pieces of five, then nothing.
        DataChannelPeer holder = new DataChannelPeer("B", "A", false, sessions.config, null, false, "live-1");
        // Marked connected by hand, because no channel will open.
        holder.connected = true;
        JSONArray haves = new JSONArray(Arrays.asList((Object) 7L));
        holder.updateHaves(haves);
        // Same order as TrackerClient.onPeerMetadata: haves on the peer first, then the scheduler.
        b.onPeerJoined(holder, haves);
        Segment wanted = segment(7);
        // Announces a five-piece segment of SIZE bytes, tagged with the segment id B will ask for.
        JSONObject piece = JSONObject.parseObject("{\"event\":\"PIECE\",\"sn\":7,\"level\":0,\"attachments\":5}");
        piece.put("seg_id", wanted.getSegId());
        piece.put("size", SIZE);
        holder.handleEvent(piece);
        // Two pieces, bytes 0 to 32 767, arrive; the other three never do.
        holder.onPieceData(ByteBuffer.wrap(Arrays.copyOf(body(SIZE, 7), 16_384)));
        holder.onPieceData(ByteBuffer.wrap(Arrays.copyOfRange(body(SIZE, 7), 16_384, 32_768)));

        buffered(6);
        assertArrayEquals(body(SIZE, 7), Loads.load(b, wanted).getBuffer());
        // The rest is requested from byte 32 768, right after the held pieces.
        assertEquals("bytes=32768-", http.takeRequest().getHeader("Range"));
        holder.stop();
    }

    @Test
    public void untriedPeersCompareEqual() throws Exception {
        sessions.start("B", "live-1", statsB);
        DataChannelPeer first = new DataChannelPeer("B", "A", false, sessions.config, null, false, "live-1");
        DataChannelPeer second = new DataChannelPeer("B", "C", false, sessions.config, null, false, "live-1");
        // Neither peer has a load record, so both orders give 0.
        assertEquals(0, first.compareTo(second));
        assertEquals(0, second.compareTo(first));
        first.stop();
        second.stop();
    }

    @Test
    public void pieceNotFoundAndLostFromARemovedPeerAreIgnored() throws Exception {
        PeerScheduler b = sessions.start("B", "live-1", statsB).getScheduler();
        // A was never joined, so these reports have to pass without error.
        b.onPieceNotFound("A", "seg", 5);
        b.onDcSegmentLost("A", 5);
    }

    @Test
    public void vodCheckPrefetchesAheadUpToTheLastSn() throws Exception {
        // VOD prefetch may run up to SN 4.
        TrackingUtils.setMaxPrefetchSN(4);
        TrackerClient[] ab = sessions.pair(statsA, statsB);
        PeerScheduler b = ab[1].getScheduler();
        // A fetches 1 to 5 over HTTP: five requests.
        for (long sn = 1; sn <= 5; sn++) Loads.load(ab[0].getScheduler(), segment(sn));
        Await.until("HAVE 5 at B", () -> b.peerManager.getPeer("A").hasHave(5L));
        Loads.load(b, segment(1));
        // Advances main-looper time one second at a time, with short real sleeps for network work,
        // for up to 30 rounds.
        for (int i = 0; i < 30 && !b.cachedSNs.containsAll(List.of(3L, 4L)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue(b.cachedSNs.containsAll(List.of(3L, 4L)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        // SN 5 lies past the last SN, so it is never prefetched.
        assertFalse(b.cachedSNs.contains(5L));
        // 3 is served from B's cache.
        assertArrayEquals(body(SIZE, 3), Loads.load(b, segment(3)).getBuffer());
        // A's five only: with the shared buffered time past 5 s, B took 1 from A too.
        assertEquals(5, http.getRequestCount());
    }

    @Test
    public void vodLoadWaitsForThePrefetchInFlight() throws Exception {
        TrackerClient[] ab = sessions.pair(statsA, statsB);
        PeerScheduler b = ab[1].getScheduler();
        // B fetches 1 and 2 over HTTP: two requests.
        Loads.load(b, segment(1));
        Loads.load(b, segment(2));
        // A is still fetching 4 when B's check asks it for 4.
        slow.add(4L);
        // A's fetch of 4 is delayed 1.5 s, and its HAVE goes out before the data arrives.
        ab[0].getScheduler().loadSegment(segment(4), new HashMap<>());
        ab[0].getScheduler().peerManager.getPeer("B").sendHave(4);
        Await.until("HAVE 4 at B", () -> b.peerManager.getPeer("A").hasHave(4L));
        // B's check asks A for 4 while A is still waiting on the server.
        b.checkPeers();
        Loads.load(b, segment(3));
        assertArrayEquals(body(SIZE, 4), Loads.load(b, segment(4)).getBuffer());
        // Requests are 1 and 2 by B, 4 by A and 3 by B, so B's load of 4 waited for the prefetch
        // and did not fetch 4 itself.
        assertEquals(4, http.getRequestCount());
    }

    @Test
    public void liveLoadWaitsForHaveAndTakesTheSegmentFromThatPeer() throws Exception {
        TrackingUtils.setLive(true);
        TrackerClient[] ab = sessions.pair(statsA, statsB);
        PeerScheduler a = ab[0].getScheduler();
        PeerScheduler b = ab[1].getScheduler();
        Loads.load(a, segment(1));
        Await.until("HAVE 1 at B", () -> b.peerManager.getPeer("A").hasHave(1L));
        // Having received from a peer, B now always waits for a HAVE.
        buffered(9);
        Loads.load(b, segment(1));
        // Waits until A is ready again after serving 1.
        Await.until("A ready at B", () -> b.peerManager.getPeer("A").isReady());

        // A loads 2 half a second after B has started waiting.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                Loads.load(a, segment(2));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }).start();
        buffered(9);
        assertArrayEquals(body(SIZE, 2), Loads.load(b, segment(2)).getBuffer());
        // Both requests are A's; B took 1 and 2 from A.
        assertEquals(2, http.getRequestCount());
    }
}
