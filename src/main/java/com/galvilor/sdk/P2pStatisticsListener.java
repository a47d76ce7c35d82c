package com.galvilor.sdk;

import java.util.List;

/**
 * Traffic in KB and the connected peers' ids, reported on the main thread.
 */
public interface P2pStatisticsListener {

    /**
     * Sizes are whole KB rounded down; a 66,536-byte segment reports as 64.
     */
    void onHttpDownloaded(long kb);

    void onP2pDownloaded(long kb);

    void onP2pUploaded(long kb);

    void onPeers(List<String> peers);
}
