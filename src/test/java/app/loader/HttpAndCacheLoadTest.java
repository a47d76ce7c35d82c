/*
 * Robolectric tests of single sessions that load segments over HTTP from a MockWebServer. They
 * check that a load is cached and reported, and that error pages and refused connections wake the
 * caller with no data. They check that disk eviction in VOD and memory removal in live drop an
 * SN's bookkeeping and tell peers. They also check that destroy clears everything and how the
 * buffered-time countdown moves.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Loads.body;

import android.os.Looper;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.tracking.TrackingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.net.CountdownTimer;
import app.net.HttpClientHolder;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import support.Await;
import support.Loads;
import support.Sessions;
import support.Stats;

@RunWith(RobolectricTestRunner.class)
public class HttpAndCacheLoadTest {

    @Rule
    public Sessions sessions = new Sessions();
    /**
     * A fresh server for each test, started before it and shut down after it.
     */
    private final MockWebServer http = new MockWebServer();
    private final Stats stats = new Stats();

    @Before
    public void startHttp() throws Exception {
        http.start();
    }

    @After
    public void stopHttp() throws Exception {
        http.shutdown();
    }

    private void serve(byte[] data) {
        // Each call queues one response, which the next request takes in order.
        http.enqueue(new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(data)));
    }

    private Segment segment(long sn) {
        // Level 0, and a 4 that each sequential load adds to the buffered time, as traced in the
        // countdown test.
        return new Segment(0, sn, http.url("/seg-" + sn + ".ts?token=x").toString(), 4f);
    }

    @Test
    public void loadWithNoPeersComesOverHttpAndIsCachedAndReported() throws Exception {
        PeerScheduler scheduler = sessions.start("A", "live-1", stats).getScheduler();
        byte[] data = body(3000, 7);
        serve(data);
        Segment segment = Loads.load(scheduler, segment(1));
        assertArrayEquals(data, segment.getBuffer());
        assertEquals("video/mp2t", segment.getContentType());
        // The caller wakes first; the SN is marked loaded right after.
        Await.until("marked loaded", () -> scheduler.cachedSNs.contains(1L));
        // The 3000 bytes are reported as 2 KB, so the count rounds down.
        Await.until("onHttpDownloaded", () -> stats.http.get() == 2);

        Segment again = Loads.load(scheduler, segment(1));
        assertArrayEquals(data, again.getBuffer());
        // The second load came from cache, so the server still saw only one request.
        assertEquals(1, http.getRequestCount());
    }

    @Test
    public void errorPageAndRefusedConnectionWakeTheCallerWithNoData() throws Exception {
        PeerScheduler scheduler = sessions.start("A", "live-1", stats).getScheduler();
        // A 404 text/html page is rejected as content.
        http.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<h1>no</h1>"));
        long start = System.currentTimeMillis();
        Segment page = Loads.load(scheduler, segment(1));
        assertNull(page.getBuffer());
        assertFalse(scheduler.cachedSNs.contains(1L));
        assertFalse(scheduler.segmentCache.hasSegment(page.getSegId(), page.getKeyForDiskCache()));
        // The rejected page's text/html does not become the default content type.
        assertEquals("video/mp2t", Segment.getDefaultContentType());
        // A 500 is rejected even with a video content type.
        http.enqueue(new MockResponse().setResponseCode(500).setHeader("Content-Type", "video/mp2t").setBody("oops"));
        assertNull(Loads.load(scheduler, segment(3)).getBuffer());
        assertFalse(scheduler.cachedSNs.contains(3L));

        int closedPort;
        // Binding to port 0 and closing at once leaves a port with nothing listening, so the load
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Segment refused = Loads.load(scheduler, new Segment(0, 2, "http://127.0.0.1:" + closedPort + "/seg-2.ts", 4f));
        assertNull(refused.getBuffer());
        assertTrue(refused.isCompleted());
        // All three failures wake the caller within 10 s.
        assertTrue(System.currentTimeMillis() - start < 10_000);
        // Runs the main looper's posted work, so any report would have arrived; failed loads
        // report nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stats.http.get());
    }

    @Test
    public void diskEvictionInVodSendsLostToPeers() throws Exception {
        // One segment fits in memory and two 10 000-byte segments fit on disk. A third makes 30
        // 000 bytes, which is over 25 000, and evicts SN 1, the least recently used.
        sessions.config.setMemoryCacheCountLimit(1);
        sessions.config.setMaxBufferSize(25_000);
        TrackerClient[] ab = sessions.pair(stats, null);
        PeerScheduler a = ab[0].getScheduler();
        // A as B sees it; it records the HAVEs and LOSTs that A sends.
        DataChannelPeer aAtB = ab[1].getScheduler().peerManager.getPeer("A");
        for (long sn = 1; sn <= 2; sn++) {
            serve(body(10_000, sn));
            Loads.load(a, segment(sn));
        }
        Await.until("HAVE 1", () -> aAtB.hasHave(1L));
        serve(body(10_000, 3));
        Loads.load(a, segment(3));
        // A's eviction reached B as a LOST for SN 1.
        Await.until("LOST 1", () -> !aAtB.hasHave(1L));
        assertFalse(a.cachedSNs.contains(1L));
        Await.until("HAVE 3", () -> aAtB.hasHave(3L));
    }

    @Test
    public void liveMemoryRemovalDropsThatSnsBookkeeping() throws Exception {
        TrackingUtils.setLive(true);
        // With room for one segment in memory, loading 2 removes 1, and with it 1's entries in
        // cachedSNs and snSegIds.
        sessions.config.setMemoryCacheCountLimit(1);
        PeerScheduler scheduler = sessions.start("A", "live-1", stats).getScheduler();
        serve(body(2000, 1));
        Loads.load(scheduler, segment(1));
        Await.until("1 marked loaded", () -> scheduler.cachedSNs.contains(1L));
        serve(body(2000, 2));
        Loads.load(scheduler, segment(2));
        Await.until("2 marked loaded", () -> scheduler.cachedSNs.contains(2L));
        assertFalse(scheduler.cachedSNs.contains(1L));
        assertFalse(scheduler.snSegIds.containsKey(1L));
    }

    @Test
    public void destroyClearsCacheStopsTasksAndCancelsCalls() throws Exception {
        PeerScheduler scheduler = sessions.start("A", "live-1", stats).getScheduler();
        File cacheDir = TrackingUtils.getCacheDir();
        serve(body(2000, 1));
        Loads.load(scheduler, segment(1));
        assertTrue(cacheDir.isDirectory());
        // A 2 s body delay keeps the call running when destroy comes.
        http.enqueue(new MockResponse().setBody(new Buffer().write(body(2000, 2))).setBodyDelay(2, TimeUnit.SECONDS));
        // Started without waiting, so destroy finds the call in flight.
        scheduler.loadSegment(segment(2), new java.util.HashMap<>());
        Dispatcher dispatcher = HttpClientHolder.getInstance().getClient().dispatcher();
        Await.until("call running", () -> dispatcher.runningCallsCount() == 1);
        Call running = dispatcher.runningCalls().get(0);

        scheduler.destroy();
        // Polled, since nothing here assumes destroy clears the cache before it returns.
        Await.until("cache cleared", () -> scheduler.segmentCache == null);
        assertFalse(cacheDir.exists());
        assertTrue(running.isCanceled());
        // No task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bufferedTimeCarriesOnSequentiallyResetsOnSeekAndFollowsThePlayer() throws Exception {
        PeerScheduler scheduler = sessions.start("A", "live-1", stats).getScheduler();
        CountdownTimer timer = CountdownTimer.getInstance();
        timer.setSeconds(9);
        serve(body(100, 1));
        Loads.load(scheduler, segment(1));
        // 9 s plus the 4 of segment 1 gives 13; segment 2 follows on to 17.
        assertEquals(13, timer.remainingSeconds(), 1);
        serve(body(100, 2));
        Loads.load(scheduler, segment(2));
        assertEquals(17, timer.remainingSeconds(), 1);
        serve(body(100, 9));
        Loads.load(scheduler, segment(9));
        // SN 9 does not follow 2, so the time restarts at its own 4.
        assertEquals(4, timer.remainingSeconds(), 1);

        // From here the player's 20 000 ms is read: 20 s plus 4 gives 24.
        sessions.config.setPlayerStats(() -> 20_000L);
        serve(body(100, 10));
        Thread loader = new Thread(() -> {
            try {
                Loads.load(scheduler, segment(10));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        loader.start();
        Await.until("load", () -> !loader.isAlive());
        assertEquals(24, timer.remainingSeconds(), 1);
    }
}
