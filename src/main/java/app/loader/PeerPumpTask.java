package app.loader;

/**
 * Forwards a connect timeout to the peer.
 */
class PeerPumpTask implements Runnable {

    final DataChannelPeer peer;

    PeerPumpTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.onConnectTimeout();
    }
}
