package com.galvilor.sdk;

/**
 * Maps a segment's level, SN and URL to the id that peers and caches know it by.
 */
public interface SegmentIdCallback {

    /**
     * URLs mapped to the same id count as one segment for peers and caches.
     */
    String onSegmentId(int level, long SN, String urlString);
}
