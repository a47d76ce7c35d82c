/*
 * Checks how Segment builds its id: by default the URL without its query, or whatever a static
 * callback returns. Passing null keeps the current callback, so the finally block restores the
 * default for later tests.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SegmentIdTest {

    @Test
    public void defaultDropsQueryCustomReplacesItAndNullKeepsTheCurrentOne() {
        assertEquals("http://cdn/a.ts", new Segment(0, 1, "http://cdn/a.ts?t=1&s=2", 4f).getSegId());
        assertEquals("http://cdn/b.ts", new Segment(0, 2, "http://cdn/b.ts", 4f).getSegId());
        try {
            Segment.setSegmentIdCallback((level, sn, url) -> level + "/" + sn);
            Segment.setSegmentIdCallback(null);
            // "2/7" shows the custom callback survived the null.
            assertEquals("2/7", new Segment(2, 7, "http://cdn/c.ts?t=1", 4f).getSegId());
        } finally {
            Segment.setSegmentIdCallback(new DefaultSegmentIdCallback());
        }
    }
}
