/*
 * Sums kilobyte counts from the P2pStatisticsListener callbacks in atomic counters and keeps the
 * most recent peer list, so tests on other threads can read them.
 */
package support;

import com.galvilor.sdk.P2pStatisticsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds up what a session reports.
 */
public class Stats implements P2pStatisticsListener {
    public final AtomicLong http = new AtomicLong();
    public final AtomicLong p2pDownloaded = new AtomicLong();
    public final AtomicLong p2pUploaded = new AtomicLong();
    /**
     * Volatile because onPeers replaces it from another thread; the stored list is the very one
     * passed in.
     */
    public volatile List<String> peers = new ArrayList<>();

    @Override
    public void onHttpDownloaded(long kb) {
        http.addAndGet(kb);
    }

    @Override
    public void onP2pDownloaded(long kb) {
        p2pDownloaded.addAndGet(kb);
    }

    @Override
    public void onP2pUploaded(long kb) {
        p2pUploaded.addAndGet(kb);
    }

    @Override
    public void onPeers(List<String> peers) {
        this.peers = peers;
    }
}
