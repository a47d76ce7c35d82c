/*
 * Checks HttpLoader.loadSegment. A successful fetch is synchronous, sends the given extra headers
 * and fills the buffer of the same Segment it returns. A 404 leaves the buffer null, and a refused
 * connection returns the segment with no data and zero length. Along the way the successful
 * response's content type becomes Segment's default, and the shared CountdownTimer shows the
 * segment's 6 s only after the successful load.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Map;

import app.net.CountdownTimer;
import app.net.HttpClientHolder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {

    @Test
    public void loadSegmentFetchesSynchronouslyAndFailureLeavesNoData() throws Exception {
        HttpClientHolder.create(0);
        CountdownTimer timer = CountdownTimer.getInstance();
        // The timer starts with zero remaining, so any time it shows later comes from the loads.
        timer.markStart();
        timer.setEndTime(0);
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setHeader("Content-Type", "video/mp2t").setBody("0123456789"));
        http.start();
        Segment segment = new Segment(0, 1, http.url("/seg-1.ts").toString(), 6f);
        assertSame(segment, HttpLoader.loadSegment(segment, Map.of("X-Seg", "1")));
        assertEquals("0123456789", new String(segment.getBuffer()));
        assertEquals("1", http.takeRequest().getHeader("X-Seg"));
        // Within 1 s of the segment's 6 s duration.
        assertEquals(6, timer.remainingSeconds(), 1);
        http.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<h1>no</h1>"));
        Segment missing = new Segment(0, 3, http.url("/seg-3.ts").toString(), 6f);
        assertNull(HttpLoader.loadSegment(missing, null).getBuffer());
        // The 404's text/html does not replace the default; it stays video/mp2t from the first
        // response.
        assertEquals("video/mp2t", Segment.getDefaultContentType());
        http.shutdown();

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Segment failed = new Segment(0, 2, "http://127.0.0.1:" + closedPort + "/seg-2.ts", 6f);
        assertSame(failed, HttpLoader.loadSegment(failed, null));
        assertNull(failed.getBuffer());
        assertEquals(0, failed.getBufLength());
        // Still about 6 s: the failed load added nothing.
        assertEquals(6, timer.remainingSeconds(), 1);
    }
}
