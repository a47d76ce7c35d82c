/*
 * Runnable that forwards a connect timeout to its peer's onConnectTimeout handler.
 */
package app.loader;

class ConnectTimeoutTask implements Runnable {

    final DataChannelPeer peer;

    ConnectTimeoutTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.onConnectTimeout();
    }
}
