/*
 * Receives the outcome of loading one segment from one peer. On success it stores the data and
 * MIME type in the segment, wakes its waiters, records the SN as the last hit and extends the
 * countdown. On failure it either resumes from the pieces already received or falls back to HTTP
 * and records a failure against the peer.
 */
package app.loader;

import com.galvilor.core.segment.LoadListener;
import com.galvilor.core.segment.Segment;
import com.orhanobut.logger.Logger;

import java.util.Map;

import app.net.CountdownTimer;
import app.util.CommonUtils;

class PeerLoadCallback implements LoadListener {
    final long requestId;
    final DataChannelPeer peerLoader;
    final Segment segment;
    final Map params;
    final PeerScheduler owner;

    PeerLoadCallback(PeerScheduler peerScheduler, DataChannelPeer peerLoader, long requestId,
                     Segment segment, Map map) {
        this.owner = peerScheduler;
        this.peerLoader = peerLoader;
        this.requestId = requestId;
        this.segment = segment;
        this.params = map;
    }

    @Override
    public void onFailure(String segId, boolean timeout) {
        // Starting with an empty array means that if assembly throws, the size check below sees
        // zero bytes.
        byte[] pieces = new byte[0];
        try {
            pieces = peerLoader.assemblePieces();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resuming needs all four conditions: partial cache enabled, the peer's current SN equal
        // to this request's id, a timeout rather than another failure, and a piece total that
        // passes the size check. Failing any one of them sends the segment to HTTP.
        if (com.galvilor.core.tracking.TrackingUtils.isPartialCacheEnabled()
                && peerLoader.getSn() == requestId && timeout && CommonUtils.isValidSize(pieces.length)) {
            owner.continueDownload(pieces, segment, params);
        } else {
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http");
            owner.loadFromHttp(segment, params);
            peerLoader.recordFailure();
        }
    }

    @Override
    public void onSuccess(byte[] data, String mime) {
        CountdownTimer.getInstance().addSeconds(segment.getDuration());
        owner.lastHitSN = segment.getSN();

        // Buffer and type are set inside the monitor before notifyAll, so a woken waiter sees
        // both.
        synchronized (segment) {
            segment.setBuffer(data);
            segment.setContentType(mime);
            segment.notifyAll();
        }
    }
}
