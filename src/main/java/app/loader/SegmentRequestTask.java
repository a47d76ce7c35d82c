/*
 * Runnable that has the peer's scheduler serve a request for an SN with no segment id, not
 * pushing. It does nothing if the peer has no listener.
 */
package app.loader;

class SegmentRequestTask implements Runnable {

    final DataChannelPeer peer;
    final long sn;

    SegmentRequestTask(DataChannelPeer peer, long sn) {
        this.peer = peer;
        this.sn = sn;
    }

    @Override
    public void run() {
        if (peer.listener != null) ((PeerScheduler) peer.listener).onDataChannelRequest(peer.peerId, null, sn, false);
    }
}
