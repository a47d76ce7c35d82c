package app.loader;

/**
 * Runs a peer's segment request off the calling thread. The last flag is passed as the pushing
 * argument of onDataChannelRequest.
 */
class PeerRequestTask implements Runnable {

    final DataChannelPeer peer;
    final String segId;
    final long sn;
    final boolean allowFallback;

    PeerRequestTask(DataChannelPeer peer, String segId, long sn, boolean allowFallback) {
        this.peer = peer;
        this.segId = segId;
        this.sn = sn;
        this.allowFallback = allowFallback;
    }

    @Override
    public void run() {
        if (peer.listener != null) ((PeerScheduler) peer.listener).onDataChannelRequest(peer.peerId, segId, sn, allowFallback);
    }
}
