/*
 * TimerTask that forwards a data timeout to its peer's onDataTimeout handler.
 */
package app.loader;

import java.util.TimerTask;

class PeerTimerTask extends TimerTask {

    final DataChannelPeer peer;

    PeerTimerTask(DataChannelPeer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.onDataTimeout();
    }
}
