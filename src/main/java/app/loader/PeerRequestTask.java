package app.loader;

/**
 * Runs a peer's segment request off the calling thread. The request's urgent flag is passed as
 * the pushing argument of onDataChannelRequest.
 */
class PeerRequestTask implements Runnable {

    final DataChannelPeer peer;
    final String segId;
    final long sn;
    final boolean urgent;

    PeerRequestTask(DataChannelPeer peer, String segId, long sn, boolean urgent) {
        this.peer = peer;
        this.segId = segId;
        this.sn = sn;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        if (peer.listener != null) ((PeerScheduler) peer.listener).onDataChannelRequest(peer.peerId, segId, sn, urgent);
    }
}
