/*
 * LRU store of segments keyed by segment id, whose removals are forwarded to the owning
 * SegmentCache's listener as the segment's SN.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

import com.orhanobut.logger.Logger;

// 实际限制个数
class MemoryCache extends LruCache<String, Segment> {

    MemoryCache(SegmentCache segmentCache, int maxSize) {
        super(maxSize);
        this.owner = segmentCache;
    }

    final SegmentCache owner;

    /**
     * Runs for eviction, evictAll and same-key replacement alike, reporting the old segment's SN.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
        Logger.d("memoryCache removed segId " + key);
        if (owner.listener != null)
            owner.listener.onSegmentRemoved(oldValue.getSN());
    }
}
