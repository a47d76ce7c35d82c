/*
 * Tries to fill a waiting segment from the disk cache. On a hit that has a buffer, it copies the
 * buffer and content type into the segment, then wakes threads waiting on the segment's monitor.
 * Those threads must check the buffer themselves.
 */
package app.loader;

import com.galvilor.core.segment.Segment;

import app.net.CountdownTimer;

class DiskCacheLoadTask implements Runnable {
    final Segment segment;
    final PeerScheduler owner;

    DiskCacheLoadTask(PeerScheduler peerScheduler, Segment segment) {
        this.owner = peerScheduler;
        this.segment = segment;
    }

    @Override
    public void run() {
        if (this.owner.segmentCache != null) {
            Segment segFromCache = this.owner.segmentCache.getSegment(segment.getSegId(), segment.getKeyForDiskCache());
            if (segFromCache != null) {
                if (segFromCache.getBuffer() != null) {
                    this.segment.setBuffer(segFromCache.getBuffer());
                    this.segment.setContentType(segFromCache.getContentType());
                    // The segment's duration is credited to the shared countdown only when cached
                    // data was actually used.
                    CountdownTimer.getInstance().addSeconds(segment.getDuration());
                }
            }
        }
        // wake the waiting loader whether or not the cache had the segment
        synchronized (this.segment) {
            this.segment.notifyAll();
        }
    }
}
