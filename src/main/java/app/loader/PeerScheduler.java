/*
 * Decides, for each segment the player requests, whether to serve it from the segment cache, fetch
 * it from a peer over a data channel, or fall back to HTTP, and answers peers' requests from the
 * same cache. Peer events (joins, have/lost announcements, received segments, errors) update
 * shared concurrent maps. cachedSNs holds SNs stored locally, snRefCounts counts peer
 * announcements of SNs not held, snSegIds maps SN to segment id, and prefetchingSNs records
 * in-flight prefetches. loadSegment blocks its caller on segLatch or liveLatch until those events
 * count them down or a timeout passes. A main-looper handler drives periodic checks (VOD only) and
 * cleanup until destroy removes them.
 */
package app.loader;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.tracking.TrackingUtils;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.CommonUtils;
import app.net.CountdownTimer;
import app.net.ExecutorHolder;

public class PeerScheduler implements PeerEventListener {
    /**
     * Shared main-looper handler. If loadSegment runs on the main thread, its posted buffer query
     * cannot run before the 70 ms wait expires.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    private long downloadedKb;
    private long uploadedKb;
    /**
     * Last SN worth prefetching in VOD; it stays -1 in live mode, where every use of it is
     * skipped.
     */
    private long maxPrefetchSN = -1L;
    private volatile long currentSN;
    private volatile Segment currentSegment = null;
    Set<Long> cachedSNs;
    int loadedPeerCount = 0;
    private CountDownLatch segLatch;
    private CountDownLatch liveLatch;
    PeerManager peerManager;
    /**
     * These are static, so each constructor replaces them and destroy removes whichever tasks were
     * created last.
     */
    private static Runnable checkTask;
    private static Runnable cleanupTask;
    long reservedBytes;
    /**
     * Live mode scans up to 5 uncached SNs per check, starting 1 ahead of the current SN; VOD
     * scans 100, starting 2 ahead.
     */
    private int maxRequests;
    private int prefetchDepth;
    Map<Long, Integer> snRefCounts;
    Map<Long, String> snSegIds;
    boolean liveMode;
    /**
     * SN of the last cache hit; 0 means no hit yet, which makes checkPeers return immediately.
     */
    long lastHitSN;
    private Map<Long, String> prefetchingSNs;
    private boolean pushEnabled;
    private boolean isReceiver;
    private boolean isUploader;
    /**
     * SN a live loadSegment is waiting for a have announcement on; onPeerHasSegment sets it to 0
     * to signal that the have arrived.
     */
    private long requestingSN;
    volatile SegmentCache segmentCache;
    long lastRemovedSN = -1L;
    P2pStatisticsListener statsListener;
    final P2pConfig config;
    /**
     * Guards putSegment in onSegmentReceived.
     */
    final Object lock = new Object();

    public PeerScheduler(P2pConfig config, P2pStatisticsListener statsListener) {
        this.config = config;
        this.statsListener = statsListener;
        this.liveMode = TrackingUtils.isLive();
        checkTask = new CheckScheduleTask(this);
        cleanupTask = new PeerCleanupTask(this, config);
        if (liveMode) {
            maxRequests = 5;
            prefetchDepth = 1;
        } else {
            maxRequests = 100;
            prefetchDepth = 2;
            maxPrefetchSN = TrackingUtils.getMaxPrefetchSN();
            // Only VOD starts the periodic check loop; live mode calls checkPeers from loadSegment
            // instead.
            mainHandler.postDelayed(checkTask, getCheckDelay());
        }
        // Cleanup first runs 15 s after construction, in both modes.
        mainHandler.postDelayed(cleanupTask, 15000L);

        long bufferMax = config.getMaxBufferSize();
        cachedSNs = ConcurrentHashMap.newKeySet();
        peerManager = new PeerManager();
        snRefCounts = new ConcurrentHashMap<>();
        snSegIds = new ConcurrentHashMap<>();
        prefetchingSNs = new ConcurrentHashMap<>();

        // Live mode gets no disk cache unless on a set-top box, which gets 80 MiB; VOD uses the
        // configured buffer size.
        long diskCache = liveMode ? 0 : bufferMax;
        int memoryLimit = config.getMemoryCacheCountLimit();

        Logger.d("scheduler cacheDir: " + TrackingUtils.getCacheDir());
        if (config.isSetTopBox() && liveMode) {
            diskCache = 80*1024*1024L;
        }

        segmentCache = new SegmentCache(memoryLimit, diskCache, TrackingUtils.getCacheDir());
        segmentCache.setListener(new MemoryCacheListener(this));
    }

    /**
     * Returns 3 s when the last check sent no requests. Otherwise it is 0.67 s plus 0.33 s per
     * requested peer, so one peer gives 1000 ms.
     */
    final long getCheckDelay() {
        if (loadedPeerCount == 0) return 3000L;
        double seconds = 0.67 + 0.33 * loadedPeerCount;
        return (long) (seconds * 1000);
    }

    /**
     * Guards, in order: no cache hit yet, VOD already at the last prefetchable SN, a recent
     * eviction near the current SN, or no ready peer. Any one of them skips the check.
     */
    final void checkPeers() { // check for new segments
        if (lastHitSN == 0) { // no hit, not stable
            return;
        }
        if (!liveMode && lastHitSN == maxPrefetchSN) { // already end
            return;
        }
        // Example: with lastRemovedSN 100, a currentSN of 125 skips prefetching, while 131
        // proceeds.
        if (lastRemovedSN > 0 && currentSN - lastRemovedSN <= 30) {
            return;
        }
        if (!hasAvailablePeers()) {  // no peers
            return;
        }
        Logger.d("-------check peers--------");
        ArrayList<DataChannelPeer> peersSnapshot = peerManager.getActivePeers();
        long sn = currentSN + prefetchDepth;
        HashSet<DataChannelPeer> requestedPeers = new HashSet<>();  // max 10
        int searchSteps = 0;
        // Stops after 10 requests, once every ready peer has been asked, or after maxRequests
        // uncached SNs have been examined. Cached SNs advance sn without counting as a step.
        while (requestedPeers.size() < 10 && requestedPeers.size() < peersSnapshot.size() && searchSteps < maxRequests) {
            // Returning here skips the loadedPeerCount update, so in VOD that count keeps its
            // previous value when the scan reaches the end.
            if (!liveMode && sn > maxPrefetchSN) {
                return;
            }
            if (!cachedSNs.contains(sn)) {
                for (DataChannelPeer peer : peersSnapshot) {
                    // An SN qualifies only if it is not the current one, some peer announced it,
                    // and no prefetch for it is in flight. The first ready peer holding it that
                    // was not already asked this round gets a non-urgent request.
                    if (sn != currentSN && snRefCounts.containsKey(sn) && !prefetchingSNs.containsKey(sn)) { // no one loading
                        if (!requestedPeers.contains(peer) && peer.hasHave(sn)) {
                            Logger.i("request prefetch %d from peer %s", sn, peer.peerId);
                            peer.sendRequest(sn, false);
                            requestedPeers.add(peer);
                            // Recording the peer lets loadSegment wait on this prefetch instead of
                            // requesting again, and lets the error and not-found handlers release
                            // that wait.
                            prefetchingSNs.put(sn, peer.peerId);
                            break;
                        }
                    }
                }
                searchSteps += 1;
            }
            sn += 1;
        }
        // Number of requests just sent; getCheckDelay uses it for the next interval.
        loadedPeerCount = requestedPeers.size();
    }

    /**
     * Posts a snapshot of the peer ids to the stats listener on the main thread.
     */
    private void notifyPeerList() {
        ArrayList<String> idList = peerManager.getPeerIds();
        if (statsListener != null) mainHandler.post(new PeersNotifyTask(this, idList));
    }

    /**
     * Registers the peer, makes this scheduler its listener, and chokes it when push is enabled.
     * Each announced SN not held locally counts toward snRefCounts, and duplicates in the array
     * count once per occurrence.
     */
    public void onPeerJoined(DataChannelPeer peer, JSONArray segments) {
        peerManager.addPeer(peer.peerId, peer);
        peer.setListener(this);
        if (pushEnabled) peer.setChoked();
        for (int j = 0; j < segments.size(); j++) {
            Long sn = segments.getLong(j);
            if (!cachedSNs.contains(sn)) {
                retainSNRef(sn);
            }
        }
        notifyPeerList();
    }

    /**
     * Clamps at zero, so 10 KB minus 15 gives 0. It is synchronized like the increment in
     * onSegmentReceived.
     */
    public synchronized void subtractDownloaded(long size) {  // kbytes
        if (downloadedKb >= size) {
            downloadedKb -= size;
        } else {
            downloadedKb = 0;
        }
    }

    /**
     * Clamps at zero like subtractDownloaded.
     */
    public void subtractUploaded(long size) {  // kbytes
        if (uploadedKb >= size) {
            uploadedKb -= size;
        } else {
            uploadedKb = 0;
        }
    }

    public long getDownloaded() {
        return downloadedKb;
    }

    public long getUploaded() {
        return uploadedKb;
    }

    public int getPeerCount() {
        return peerManager.getPeerCount();
    }

    public boolean hasAvailablePeers() {
        Logger.i("total peers " + getPeerCount());
        return peerManager.hasActivePeers();
    }

    /**
     * Sends a have for sn to each connected peer not already marked as having it. Live mode also
     * marks each such peer, so later calls for the same SN skip it; VOD leaves the mark unchanged.
     */
    final void notifyAllPeers(long sn) {
        Logger.i("notifyAllPeers " + sn);
        List<DataChannelPeer> peersSnapshot = peerManager.getPeerList();
        for (DataChannelPeer peer : peersSnapshot) {
            if (peer.connected && !peer.hasHave(sn)) {
                if (liveMode) {
                    peer.sendHave(sn);
                    peer.addHave(sn);
                } else {
                    peer.sendHave(sn);
                }
            }
        }
    }

    /**
     * Decrements an announcement count and removes the entry when it reaches 1, so the map never
     * holds zero. SNs not in the map are ignored.
     */
    private void releaseSNRef(long sn) {
        if (snRefCounts.containsKey(sn)) {
            Integer count = snRefCounts.get(sn);
            // Covers the entry vanishing on another thread between containsKey and get.
            if (count == null) return;
            if (count == 1) {
                snRefCounts.remove(sn);
            } else {
                snRefCounts.put(sn, count - 1);
            }
        }
    }

    /**
     * Starts a count at 1 for a new SN, otherwise adds one.
     */
    private void retainSNRef(long sn) {
        if (!snRefCounts.containsKey(sn)) {
            snRefCounts.put(sn, 1);
        } else {
            Integer count = snRefCounts.get(sn);
            if (count == null) return;
            snRefCounts.put(sn, count + 1);
        }
    }

    /**
     * Marks sn as held locally and drops its announcement count, since counts track only SNs not
     * held. Repeat calls do nothing.
     */
    final void markSNLoaded(long sn) {
        if (cachedSNs.contains(sn)) return;
        cachedSNs.add(sn);
        if (snRefCounts.containsKey(sn)) {
            snRefCounts.remove(sn);
        }
    }

    /**
     * Cancels HTTP loads and stops the main-thread tasks, then zeroes the countdown timer and
     * clears the disk cache on the executor. Finally it drops all peers and reports the now-empty
     * peer list.
     */
    public void destroy() {
        HttpLoader.cancelAll();
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(checkTask);
        mainHandler.removeCallbacks(cleanupTask);
        Logger.i("reset CBTimer");
        CountdownTimer.getInstance().markStart();
        CountdownTimer.getInstance().setEndTime(0);
        ExecutorHolder.getInstance().execute(new DiskCacheClearTask(this));
        peerManager.clearPeers();
        notifyPeerList();
        Logger.i("scheduler destroy");
    }

    public long getReservedBytes() {
        return reservedBytes;
    }

    /**
     * Ends an in-flight prefetch for sn and wakes a loadSegment waiting on segLatch. Then, if the
     * peer is still registered, it forgets that peer's have and releases one announcement.
     */
    public void onPieceNotFound(String peerId, String segId, long sn) {
        DataChannelPeer peer = peerManager.getPeer(peerId);
        Logger.i("piece %d not found", sn);
        if (prefetchingSNs.containsKey(sn)) {
            prefetchingSNs.remove(sn);
            // The field is read once, so a concurrent reset to null between the check and
            // countDown cannot cause a null dereference.
            CountDownLatch latch = segLatch;
            if (latch != null) latch.countDown();
        }
        if (peer == null) return;
        peer.removeHave(sn);
        releaseSNRef(sn);
    }

    public void subtractReserved(long size) {
        if (reservedBytes >= size) {
            reservedBytes -= size;
        } else {
            reservedBytes = 0;
        }
    }

    public void onDataChannelNoop(String peerId, String segId, long sn) {

    }

    /**
     * Sends a copy of cachedSNs as metadata; a null peer is ignored.
     */
    public void sendLoadedSNs(DataChannelPeer peer) {
        if (peer != null) peer.sendMetadata(new HashSet<>(cachedSNs));
    }

    /**
     * Blocking entry point for one player segment. It updates the buffer countdown, optionally
     * asks the player for its buffered duration, and records the segment as current. Depending on
     * cache state and remaining buffer, it then serves from cache, waits on a peer prefetch,
     * requests from a peer, or loads over HTTP.
     */
    public void loadSegment(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        long sn = segment.getSN();
        float bufferTime = 0;
        // Carries the remaining buffer forward when playback is sequential (live, first load, or
        // the same or next SN). A VOD jump zeroes the timer and leaves bufferTime at 0, so the
        // segment goes to HTTP unless it is cached or the player query below reports more buffer.
        if (liveMode || currentSN == 0 || segment.getSN() == currentSN || segment.getSN() == currentSN + 1) {
            bufferTime = CountdownTimer.getInstance().remainingSeconds();
            CountdownTimer.getInstance().markStart();
            CountdownTimer.getInstance().setSeconds(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            CountdownTimer.getInstance().markStart();
            CountdownTimer.getInstance().setEndTime(0);
        }

        if (config.getPlayerStats() != null) {
            // Runs BufferDurationCallable on the main thread and waits up to 70 ms. On timeout,
            // failure or interruption, bufferMillis stays -1 and the countdown estimate is kept.
            FutureTask<Long> task = new FutureTask<>(new BufferDurationCallable(this));
            mainHandler.post(task);
            long bufferMillis = -1L;
            try {
                bufferMillis = task.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (bufferMillis >= 0) {
                // Example: a reported 7500 ms becomes 7.5 s and replaces the countdown value.
                bufferTime = (float) (bufferMillis / 1000.0);
                Logger.i("onBufferedDuration: " + bufferTime);
                CountdownTimer.getInstance().setSeconds(bufferTime);
            }
        }

        Logger.i("bufferTime: " + bufferTime);
        // Both are set before any wait, so onDataChannelRequest can hold a peer request for this
        // SN until the segment is cached.
        currentSN = segment.getSN();
        currentSegment = segment;
        // A cache hit returns early; live mode still runs a prefetch check first.
        if (segmentCache != null && segmentCache.hasSegment(segId, segment.getKeyForDiskCache())) {
            hitCache(segment);
            if (liveMode) checkPeers();
            return;
        }
        // Only more than 5 s of buffer justifies trying peers; otherwise the segment goes to HTTP
        // at once.
        if (bufferTime > 5) {
            // The peer budget is the buffer beyond 5 s, clamped between 2500 ms and the configured
            // download timeout. Example: 9 s of buffer gives 4000 ms, and 6 s gives 1000, raised
            // to 2500. The maximum is checked first, so a configured timeout below 2500 ms wins.
            int wait_time = (int) ((bufferTime - 5) * 1000);
            int waitMax = config.getDcDownloadTimeout();
            int detectTimeout;
            if (wait_time > waitMax) {
                detectTimeout = waitMax;
            } else if (wait_time >= 2500) {
                detectTimeout = wait_time;
            } else {
                detectTimeout = 2500;
            }

            // A prefetch for this SN is already in flight, so wait for it rather than request
            // again. The null check allows only one waiter.
            if (prefetchingSNs.containsKey(sn) && segLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                if (liveMode) notifyAllPeers(currentSN);
                segLatch = new CountDownLatch(1);
                try {
                    // Capped at 5 s. onSegmentReceived, onPieceNotFound or onDownloadError counts
                    // the latch down early, for any prefetched SN.
                    int waitTime = Math.min(detectTimeout, 5 * 1000);
                    try {
                        Logger.i("latch await for " + waitTime);
                        segLatch.await(waitTime, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Cleared in finally, so later loads and the handlers never see a stale latch.
                    segLatch = null;
                }
                if (segmentCache != null && segmentCache.hasSegment(segId, segment.getKeyForDiskCache())) {
                    hitCache(segment);
                } else {
                    // The entry still names the peer only if its prefetch neither completed nor
                    // failed during the wait.
                    String peerId =  prefetchingSNs.get(sn);
                    DataChannelPeer targetPeer = peerId != null ? peerManager.getPeer(peerId) : null;
                    byte[] data = {};
                    if (targetPeer != null) {
                        try {
                            data = targetPeer.assemblePieces();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // With partial caching enabled, bytes already assembled from that peer for
                    // this SN are kept if CommonUtils accepts their size, and the rest is fetched
                    // over HTTP. Otherwise the peer's failure is recorded and the whole segment
                    // goes to HTTP.
                    if (TrackingUtils.isPartialCacheEnabled() && targetPeer != null && targetPeer.getSn() == sn
                            && CommonUtils.isValidSize(data.length)) {
                        Logger.i("miss cache, target has loaded partial");
                        continueDownload(data, segment, headers);
                    } else {
                        Logger.i("miss cache turn to http loadSegment " + segId);
                        if (targetPeer != null) targetPeer.recordFailure();
                        loadFromHttp(segment, headers);
                    }
                }
            } else {
                Logger.i("isUploader " + isUploader + " isReceiver " + isReceiver);
                long searchStart = System.currentTimeMillis();
                DataChannelPeer targetPeer = null;
                if (hasAvailablePeers()) {  // has peers
                    // The search runs only when some peer announced this SN; peers are sorted by
                    // their natural ordering and the first holder is chosen.
                    if (snRefCounts.containsKey(sn)) {   // some peer announced this sn
                        ArrayList<DataChannelPeer> peersSnapshot = peerManager.getActivePeers();
                        Collections.sort(peersSnapshot);
                        for (DataChannelPeer peer : peersSnapshot) {
                            if (peer.hasHave(sn)) {
                                if (liveMode) notifyAllPeers(currentSN);
                                Logger.i("found sn %d from peer %s", sn, peer.peerId);
                                targetPeer = peer;
                                break;
                            }
                        }
                    }
                    // In live mode with no holder, this decides whether to wait for a have. A node
                    // that received since the last load always waits, one that only uploaded does
                    // not, and one that did neither waits about 80% of the time. Both flags are
                    // reset, so the next decision reflects only later activity.
                    if (targetPeer == null && liveMode) {    // no active peer has it yet
                        boolean wasReceiver = isReceiver;
                        boolean wasUploader = isUploader;
                        isReceiver = false;
                        isUploader = false;
                        boolean waitForHave = false;
                        if (!wasReceiver && !wasUploader) {
                            waitForHave = Math.random() > 0.2;
                        } else if (wasReceiver && wasUploader) waitForHave = true;
                        else if (wasReceiver) waitForHave = true;
                        // The liveLatch null check allows a single waiter. onPeerHasSegment clears
                        // requestingSN and counts down when the matching have arrives.
                        if (waitForHave && liveLatch == null) {
                            requestingSN = sn;
                            Logger.i("getTargetPeerBySN strat hangup");
                            liveLatch = new CountDownLatch(1);
                            try {
                                int waitTime = Math.min(detectTimeout, 4 * 1000);
                                try {
                                    Logger.i("liveLatch await for " + waitTime);
                                    liveLatch.await(waitTime, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                liveLatch = null;
                            }
                            // requestingSN is 0 only if the have arrived; ready peers are then
                            // searched again, unsorted.
                            if (requestingSN == 0) {
                                ArrayList<DataChannelPeer> peersSnapshot = peerManager.getActivePeers();
                                for (DataChannelPeer peer : peersSnapshot) {
                                    if (peer.hasHave(sn)) {
                                        Logger.i("found sn %d from peer %s", sn, peer.peerId);
                                        targetPeer = peer;
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (liveMode) notifyAllPeers(currentSN);
                        }
                    }
                }
                // Peer timeout is the budget minus the time spent searching and waiting, but never
                // under 3 s. Example: a 4000 ms budget after 1500 ms of waiting gives 2500, raised
                // to 3000.
                int waitRemain = (int) (detectTimeout - (System.currentTimeMillis() - searchStart));
                if (waitRemain < 3000) {
                    waitRemain = 3000;
                }
                if (targetPeer != null) {
                    Logger.i("request ts from peer %s timeout %d", targetPeer.peerId, waitRemain);
                    targetPeer.requestSegment(segId, sn, new PeerLoadCallback(this, targetPeer, sn, segment, headers), waitRemain);
                } else {
                    Logger.i("http loadSegment " + segId);
                    loadFromHttp(segment, headers);
                }
            }
        } else {
            // Short buffer: live mode still announces the current SN before loading over HTTP.
            if (liveMode) notifyAllPeers(currentSN);
            Logger.i("http loadSegment " + segId);
            loadFromHttp(segment, headers);
        }

        // Live mode runs a prefetch check after each load because it has no periodic check loop.
        if (liveMode) checkPeers();
    }

    /**
     * A peer dropped sn, so its have is forgotten and one announcement released; unknown peers are
     * ignored.
     */
    public void onDcSegmentLost(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannelPeer peer = peerManager.getPeer(peerId);
        if (peer == null) return;
        peer.removeHave(sn);
        releaseSNRef(sn);
    }

    void loadFromHttp(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        HttpLoader.load(segment, headers, new SegmentLoadCallback(this, segment, segId));
    }

    /**
     * Releases one announcement for each counted SN the leaving peer held, then unregisters it.
     * The ConcurrentHashMap key view does not throw while releaseSNRef removes entries during
     * iteration.
     */
    public void onPeerRemoved(String peerId) {
        DataChannelPeer peer = peerManager.getPeer(peerId);
        if (peer != null) {
            for (Long sn : snRefCounts.keySet()) {
                if (peer.hasHave(sn)) releaseSNRef(sn);
            }
        }
        peerManager.removePeer(peerId);
        notifyPeerList();
    }

    /**
     * Same prefetch end and wake-up as onPieceNotFound, without touching haves or counts, so a
     * waiting loadSegment can fall back.
     */
    public void onDownloadError(String peerId, String segId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + peerId);
        if (prefetchingSNs.containsKey(sn)) {
            prefetchingSNs.remove(sn);
            CountDownLatch latch = segLatch;
            if (latch != null) latch.countDown();
        }
    }

    /**
     * Records the have and counts it unless the SN is held locally. In live mode, a have matching
     * requestingSN clears it and releases liveLatch, even when the peer is not registered.
     */
    public void onPeerHasSegment(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        DataChannelPeer peer = peerManager.getPeer(peerId);
        if (peer != null) {
            peer.addHave(sn);
            if (!cachedSNs.contains(sn)) {
                retainSNRef(sn);
            }
        }
        if (liveMode && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn);
            requestingSN = 0;
            CountDownLatch latch = liveLatch;
            if (latch != null) latch.countDown();
        }
    }

    /**
     * Marks this node as an uploader for the next live wait decision. Only whole KB are added, so
     * 1500 bytes count as 1.
     */
    public void onSegmentUploaded(String peerId, String segId, long sn, long size) {
        isUploader = true;
        long kBytes = size / 1024L;
        uploadedKb += kBytes;
        if (statsListener != null) mainHandler.post(new UploadNotifyTask(this, kBytes));
        Logger.i("Uploaded sn " + sn + " to " + peerId);
    }

    /**
     * Serves a peer's request from the cache, looking up the segment id in snSegIds when none is
     * given; the cache key always uses level 0. If the segment is not cached but sn is the one
     * loadSegment is handling, it waits up to 5 s and retries. Otherwise the peer gets
     * piece-not-found, and an unknown peer or missing cache gets no reply.
     */
    public void onDataChannelRequest(String destPeerId, String segId, long sn, boolean pushing) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        DataChannelPeer destPeer = peerManager.getPeer(destPeerId);
        if (destPeer != null && segmentCache != null) {
            if (segId == null) { // have no segId, but have sn
                segId = snSegIds.get(sn);
            }
            String key = Segment.makeKeyForDiskCache(0, sn);
            if (segId != null && segmentCache.hasSegment(segId, key)) {
                Segment segment = segmentCache.getSegment(segId, key);
                if (segment != null) {
                    destPeer.sendSegment(segment);
                } else {  // no segment
                    // The cache reported the segment but returned null, so the peer gets not-found
                    // and the cache is told the SN was removed.
                    destPeer.sendPieceNotFound(segId, sn);
                    Logger.i("notify segment removed " + sn);
                    segmentCache.notifySegmentRemoved(sn);
                }
            } else if (currentSegment != null && currentSN == sn) {
                Segment waitSegment = currentSegment;
                try {
                    int timeout = 5000;
                    Logger.i("peer request " + sn + " wait for " + timeout);
                    // Waits only while the segment is still uncached. It returns before 5 s only
                    // if another thread notifies on this same Segment object.
                    synchronized (waitSegment) {
                        if (!segmentCache.hasSegment(waitSegment.getSegId(), key)) waitSegment.wait(timeout);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The id is re-read by SN because the request may have arrived without one.
                String _segId = snSegIds.get(sn);
                Logger.i("peer request notify _segId " + _segId + " to " + destPeerId);
                if (_segId == null || segmentCache == null) {
                    destPeer.sendPieceNotFound(_segId, sn);
                } else {
                    Segment _segment = segmentCache.getSegment(_segId, key);
                    if (_segment != null) {
                        destPeer.sendSegment(_segment);
                    } else {  // no segment
                        destPeer.sendPieceNotFound(_segId, sn);
                    }
                }
            } else {  // no segment
                destPeer.sendPieceNotFound(segId, sn);
            }
        }
    }

    /**
     * Ignores a segment already cached. Otherwise it marks the SN loaded, announces it, stores the
     * segment, maps the SN to its id, ends any prefetch and wakes a waiting loadSegment. It then
     * adds whole KB to the download count (300000 bytes gives 292 KB) and posts that to the stats
     * listener.
     */
    public void onSegmentReceived(String peerId, int level, long sn, String segId, byte[] data) {
        isReceiver = true;
        String key = Segment.makeKeyForDiskCache(level, sn);
        if (segmentCache != null && !segmentCache.hasSegment(segId, key)) {
            Segment segment = new Segment(level, sn, segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            // Marking and announcing happen before putSegment, so peers may hear of the SN before
            // it is in the cache.
            markSNLoaded(segment.getSN());
            notifyAllPeers(segment.getSN());

            synchronized (lock) {
                if (segmentCache != null) segmentCache.putSegment(segId, segment);
            }

            Logger.d("segment manager add seg %s", segId);
            snSegIds.put(segment.getSN(), segId);

            if (prefetchingSNs.containsKey(segment.getSN())) {
                prefetchingSNs.remove(segment.getSN());
                CountDownLatch latch = segLatch;
                if (latch != null) latch.countDown();
            }
            long size = data.length / 1024;
            synchronized (this) {
                downloadedKb += size;
            }
            if (statsListener != null) mainHandler.post(new DownloadNotifyTask(this, size));
        }
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * Resumes an HTTP load after the peer-supplied prefix: holding 200000 bytes sends "Range:
     * bytes=200000-", and HttpSegmentCallback is handed the prefix. This adds the header to the
     * caller's map.
     */
    void continueDownload(byte[] data, Segment segment, Map<String, String> headers) { // continue loading
        Logger.i("continue download from " + segment.getUrlString() + " range: " + data.length + "-");
        headers.put("Range", "bytes=" + data.length + "-");
        HttpLoader.load(segment, headers, new HttpSegmentCallback(this, segment, data));
    }

    /**
     * Recording the hit SN lets checkPeers run; the segment is then handed to DiskCacheLoadTask on
     * the executor.
     */
    private void hitCache(final Segment segment) {
        Logger.i("hit cache " + segment.getSegId());
        lastHitSN = segment.getSN();
        ExecutorHolder.getInstance().execute(new DiskCacheLoadTask(this, segment));
    }

}
