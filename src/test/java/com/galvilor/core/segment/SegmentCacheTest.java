/*
 * Exercises SegmentCache's two tiers: memory bounded by a count of segments and disk bounded by
 * bytes in a temporary folder. A segment pushed out of memory is reported as removed and stays
 * readable from disk. A segment pushed off disk is reported as evicted. Lookups take the segment
 * id plus a disk key from getKeyForDiskCache, and the listener records sequence numbers in order
 * so tests can see which segment left which tier.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SegmentCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Long> removed = new ArrayList<>();
    private final List<Long> evicted = new ArrayList<>();

    private SegmentCache cache(int memoryCount, long diskBytes) throws Exception {
        // Each call gets a new folder from the rule, so two caches made in one test share no
        // files.
        SegmentCache cache = new SegmentCache(memoryCount, diskBytes, folder.newFolder());
        cache.setListener(new SegmentCache.CacheListener() {
            @Override
            public void onSegmentRemoved(long SN) {
                removed.add(SN);
            }

            @Override
            public void onSegmentEvicted(long SN) {
                evicted.add(SN);
            }
        });
        return cache;
    }

    /**
     * The first byte carries the sequence number so buffers differ, and the query string shows
     * that the id drops it.
     */
    private static Segment segment(long sn, int size) {
        Segment segment = new Segment(0, sn, "http://host/" + sn + ".ts?t=1", 4f);
        byte[] data = new byte[size];
        data[0] = (byte) sn;
        segment.setBuffer(data);
        return segment;
    }

    @Test
    public void servesFromMemoryThenDiskAndEvictsPastCapacity() throws Exception {
        // One segment in memory and 25,000 bytes on disk: two 10,000-byte segments fit, three do
        // not.
        SegmentCache cache = cache(1, 25_000);
        Segment first = segment(1, 10_000);
        cache.putSegment(first.getSegId(), first);
        // Reference equality: the memory tier returns the very object stored.
        assertTrue(cache.getSegment(first.getSegId(), first.getKeyForDiskCache()) == first);

        Segment second = segment(2, 10_000);
        cache.putSegment(second.getSegId(), second);
        // The second put pushes segment 1 out of memory, reported as removed.
        assertEquals(List.of(1L), removed);
        // The read comes from disk, yet the bytes match and the id still lacks the query.
        Segment fromDisk = cache.getSegment(first.getSegId(), first.getKeyForDiskCache());
        assertArrayEquals(first.getBuffer(), fromDisk.getBuffer());
        assertEquals("http://host/1.ts", fromDisk.getSegId());

        Segment third = segment(3, 10_000);
        cache.putSegment(third.getSegId(), third);
        // Three 10,000-byte segments would exceed 25,000 bytes, and segment 2 is the one evicted.
        assertEquals(List.of(2L), evicted);
        assertTrue(cache.hasSegment(third.getSegId(), third.getKeyForDiskCache()));
        // Segment 2 is gone from both tiers, not just from disk.
        assertFalse(cache.hasSegment(second.getSegId(), second.getKeyForDiskCache()));
    }

    @Test
    public void diskRejectsAnotherSegmentUnderTheSameKeyAndEmptyBuffers() throws Exception {
        SegmentCache cache = cache(1, 100_000);
        Segment stored = segment(5, 100);
        cache.putSegment(stored.getSegId(), stored);
        // A second put under another id pushes the stored segment out of memory onto disk.
        cache.putSegment("other", segment(6, 100));
        Segment sameKey = new Segment(0, 5, "http://host/elsewhere.ts", 4f);
        // Sequence number 5 gives the same disk key, but the lookup by the other id returns
        // nothing.
        assertNull(cache.getSegment(sameKey.getSegId(), sameKey.getKeyForDiskCache()));

        Segment empty = new Segment(0, 7, "http://host/7.ts", 4f);
        // A segment with no buffer is not stored at all.
        cache.putSegment(empty.getSegId(), empty);
        assertFalse(cache.hasSegment(empty.getSegId(), empty.getKeyForDiskCache()));

        // clear also removes what sits on disk.
        cache.clear();
        assertFalse(cache.hasSegment(stored.getSegId(), stored.getKeyForDiskCache()));
    }

    @Test
    public void memoryLimitZeroKeepsSegmentsOnDiskOnly() throws Exception {
        // A memory limit of zero still writes the segment to disk, and it reads back intact.
        SegmentCache cache = cache(0, 100_000);
        Segment stored = segment(5, 100);
        cache.putSegment(stored.getSegId(), stored);
        assertArrayEquals(stored.getBuffer(), cache.getSegment(stored.getSegId(), stored.getKeyForDiskCache()).getBuffer());
    }
}
