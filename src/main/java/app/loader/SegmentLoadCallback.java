/*
 * Handles the result of an HTTP segment download for PeerScheduler. It stores valid data, caches
 * it, wakes threads waiting on the segment, and updates the scheduler's hit, loaded and byte
 * counters before notifying peers and stats.
 */
package app.loader;

import com.galvilor.core.segment.LoadListener;
import com.galvilor.core.segment.Segment;
import com.orhanobut.logger.Logger;

import app.util.CommonUtils;

class SegmentLoadCallback implements LoadListener {

    final PeerScheduler owner;
    final Segment segment;
    final String segId;

    SegmentLoadCallback(PeerScheduler owner, Segment segment, String segId) {
        this.owner = owner;
        this.segment = segment;
        this.segId = segId;
    }

    @Override
    public void onFailure(String segId, boolean timeout) {
        Logger.e("failed to request ts from %s",segment.getSegId());
        // Completion is set before the waiters are woken, so a woken thread sees the failure.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notifyAll();
        }
    }

    @Override
    public void onSuccess(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d SN %d segId %s", data.length, segment.getSN(), segment.getSegId());

        segment.setContentType(contentType);

        // Content type and length decide validity. Invalid data is neither stored nor cached, but
        // waiters are still woken.
        boolean validContent = CommonUtils.isValidContent(contentType, data.length);
        if (validContent) {
            segment.setBuffer(data);
            owner.snSegIds.put(segment.getSN(), segId);
            // The cache is checked outside the lock and checked again inside, because the field
            // may become null meanwhile.
            if (owner.segmentCache != null && !owner.segmentCache.hasSegment(segment.getSegId(), segment.getKeyForDiskCache())) {
                synchronized (owner.lock) {
                    if (owner.segmentCache != null)
                        owner.segmentCache.putSegment(segId, segment);
                }
            }

        }
        // Waiters are woken only if the segment was not already marked completed.
        if (!segment.isCompleted()) {
            synchronized (segment) {
                segment.notifyAll();
            }
        }
        if (!validContent) {
            Logger.w("loaded segment contentType is " + contentType);
            return;
        }

        // update lastHitSN
        if (owner.cachedSNs.contains(segment.getSN()))
            return;

        // Reached only for valid data whose SN is not in cachedSNs; the SN is recorded as the last
        // hit, marked loaded and announced to all peers.
        owner.lastHitSN = segment.getSN();
        owner.markSNLoaded(segment.getSN());

        owner.notifyAllPeers(segment.getSN());

        // Integer division: 1500 bytes count as 1 KB, and anything under 1024 bytes counts as 0.
        long sizeInKB = data.length / 1024;
        owner.reservedBytes += sizeInKB;

        // For stats
        if (owner.statsListener != null) {
            // Stats are delivered on the main thread through the scheduler's handler.
            PeerScheduler.mainHandler.post( new DeferredHttpNotifier(this, sizeInKB));
        }
    }


}
