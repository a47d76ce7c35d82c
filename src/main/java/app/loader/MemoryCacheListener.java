/*
 * Keeps the scheduler's per-SN bookkeeping (cachedSNs, snRefCounts, snSegIds) in step with the
 * segment cache. Removals are handled only in live mode. Evictions are handled only in VOD mode,
 * where connected peers are also told the SN is lost.
 */
package app.loader;

import com.galvilor.core.segment.SegmentCache;
import com.orhanobut.logger.Logger;

import java.util.List;

class MemoryCacheListener implements SegmentCache.CacheListener {

    final PeerScheduler scheduler;

    MemoryCacheListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentRemoved(long internalSn) {
        if (scheduler.liveMode) {
            long snToRemove = internalSn;
            if (scheduler.config.isSetTopBox()) {
                // On set-top boxes the removed SN is shifted back by 15 before lookup, so a
                // removal of 115 clears the bookkeeping for 100.
                snToRemove -= 15;
            }
            Logger.d("onMemorySegmentRemoved snToRemove " + snToRemove);
            if (scheduler.cachedSNs.contains(snToRemove)) {
                scheduler.cachedSNs.remove(snToRemove);
                scheduler.snRefCounts.remove(snToRemove);
                scheduler.snSegIds.remove(snToRemove);
            }
        }
    }

    @Override
    public void onSegmentEvicted(long sn) {
        // Recorded in both modes; checkPeers skips prefetching while currentSN is within 30 of
        // this value.
        scheduler.lastRemovedSN = sn;
        if (!scheduler.liveMode && scheduler.cachedSNs.contains(sn)) {
            scheduler.cachedSNs.remove(sn);
            scheduler.snRefCounts.remove(sn);
            scheduler.snSegIds.remove(sn);
            List<DataChannelPeer> peersSnapshot = scheduler.peerManager.getPeerList();
            for (DataChannelPeer peer : peersSnapshot) {
                if (peer.connected) {
                    peer.sendLost(sn);
                }
            }
        }
    }
}
