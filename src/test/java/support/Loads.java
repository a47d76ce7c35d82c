package support;

import com.galvilor.core.segment.Segment;

import java.util.HashMap;

import app.loader.PeerScheduler;

/**
 * Loads as the app does: through the scheduler, then waits on the segment's monitor.
 */
public final class Loads {

    /**
     * Segment bytes that differ by seed.
     */
    public static byte[] body(int size, long seed) {
        byte[] data = new byte[size];
        // For example, seed 3 at i = 100 gives (byte) 300, which is 44. Seed 0 gives all zeros.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * seed);
        return data;
    }

    public static Segment load(PeerScheduler scheduler, Segment segment) throws InterruptedException {
        // Locks before loading so a notify cannot be missed. It waits up to 15 s and returns the
        // segment whether or not it was filled.
        synchronized (segment) {
            scheduler.loadSegment(segment, new HashMap<>());
            if (segment.getBuffer() == null && !segment.isCompleted()) segment.wait(15_000);
        }
        return segment;
    }
}
