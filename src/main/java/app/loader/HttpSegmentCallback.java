/*
 * Handles the result of an HTTP segment request. On success it joins the prefix bytes given at
 * construction with the received data and validates the merged length and MIME type. A valid
 * result is stored in the segment, its SN-to-segId mapping is recorded, and it is added to the
 * disk cache if not already there. Waiters are then woken. Unless the SN is already cached, a
 * valid load is marked on the scheduler, announced to peers, and its size is posted to the stats
 * listener. On failure the segment is marked completed and its waiters are woken.
 */
package app.loader;

import com.galvilor.core.segment.LoadListener;
import com.galvilor.core.segment.Segment;
import com.orhanobut.logger.Logger;

import app.util.CommonUtils;

class HttpSegmentCallback implements LoadListener {
    final Segment segment;
    final PeerScheduler owner;
    final byte[] buffer;

    HttpSegmentCallback(PeerScheduler peerScheduler, Segment segment, byte[] prefix) {
        this.owner = peerScheduler;
        this.segment = segment;
        this.buffer = prefix;
    }

    @Override
    public void onFailure(String segId, boolean timeout) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notifyAll();
        }
    }

    @Override
    public void onSuccess(byte[] data, String mime) {
        Logger.d("receive ts from http size %d segId %s", data.length, this.segment.getSegId());
        this.segment.setContentType(mime);

        // The prefix comes first. For example, a 200-byte prefix and 1000 received bytes give a
        // 1200-byte buffer, and an empty prefix leaves the data unchanged.
        byte[] merged = new byte[buffer.length + data.length];

        System.arraycopy(buffer, 0, merged, 0, buffer.length);
        System.arraycopy(data, 0, merged, buffer.length, data.length);

        boolean valid = CommonUtils.isValidContent(mime, merged.length);
        if (valid) {
            // 设置buffer
            this.segment.setBuffer(merged);
            // put sn and segId
            this.owner.snSegIds.put(this.segment.getSN(), this.segment.getSegId());
            // put in cache
            if (this.owner.segmentCache != null && !this.owner.segmentCache.hasSegment(this.segment.getSegId(), this.segment.getKeyForDiskCache())) {
                // The null check is repeated under the lock because another thread can clear and
                // null the cache between the first check and the put.
                synchronized (this.owner.lock) {
                    if (this.owner.segmentCache != null) {
                        this.owner.segmentCache.putSegment(this.segment.getSegId(), this.segment);
                    }
                }
            }
        }

        // A completed segment has already woken its waiters in onFailure.
        if (!this.segment.isCompleted()) {
            synchronized (this.segment) {
                this.segment.notifyAll();
            }
        }
        // A segment whose SN is already cached is stored and its waiters are woken, but it is not
        // counted, announced or reported again.
        if (this.owner.cachedSNs.contains(this.segment.getSN())) {
            return;
        }
        // 分片内容类型不合法
        if (!valid) {
            Logger.w("loaded segment contentType is " + mime);
            return;
        }
        this.owner.lastHitSN = this.segment.getSN();
        this.owner.markSNLoaded(this.segment.getSN());
        this.owner.notifyAllPeers(this.segment.getSN());
        // Integer division counts only the received data, not the prefix: 1500 bytes gives 1 and
        // anything under 1024 gives 0.
        long sizeKb = data.length / 1024;
        this.owner.reservedBytes += sizeKb;
        // 更新http下载流量
        if (this.owner.statsListener != null) {
            PeerScheduler.mainHandler.post(new HttpDownloadNotifier(this, sizeKb));
        }
    }
}
