package app.loader;

import com.galvilor.core.segment.LoadListener;
import com.galvilor.core.segment.Segment;
import com.orhanobut.logger.Logger;

import app.util.CommonUtils;

class SegmentLoadCallback implements LoadListener {

    final PeerScheduler owner;
    final Segment segment;
    final String peerId;

    SegmentLoadCallback(PeerScheduler owner, Segment segment, String peerId) {
        this.owner = owner;
        this.segment = segment;
        this.peerId = peerId;
    }

    @Override
    public void onFailure(String error, boolean httpError) {
        Logger.e("failed to request ts from %s",segment.getSegId());
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notifyAll();
        }
    }

    @Override
    public void onSuccess(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d SN %d segId %s", data.length, segment.getSN(), segment.getSegId());

        segment.setContentType(contentType);

        boolean hit300s = CommonUtils.isValidContent(contentType, data.length);
        if (hit300s) {
            segment.setBuffer(data);
            owner.snSegIds.put(segment.getSN(), peerId);
            if (owner.segmentCache != null && !owner.segmentCache.hasSegment(segment.getSegId(), segment.getKeyForDiskCache())) {
                synchronized (owner.lock) {
                    if (owner.segmentCache != null)
                        owner.segmentCache.putSegment(peerId, segment);
                }
            }

        }
        if (!segment.isCompleted()) {
            synchronized (segment) {
                segment.notifyAll();
            }
        }
        if (!hit300s) {
            Logger.w("loaded segment contentType is " + contentType);
            return;
        }

        // update lastHitSN
        if (owner.cachedSNs.contains(segment.getSN()))
            return;

        owner.lastHitSN = segment.getSN();
        owner.markSNLoaded(segment.getSN());

        owner.notifyAllPeers(segment.getSN());

        long sizeInKB = data.length / 1024;
        owner.reservedBytes += sizeInKB;

        // For stats
        if (owner.statsListener != null) {
            PeerScheduler.mainHandler.post( new DeferredHttpNotifier(this, sizeInKB));
        }
    }


}
