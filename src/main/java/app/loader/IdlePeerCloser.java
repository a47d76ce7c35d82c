/*
 * Closes peers idle for more than five minutes, but only while the registered peer count is at
 * least half the configured maximum connections.
 */
package app.loader;

import com.orhanobut.logger.Logger;

import java.util.List;

class IdlePeerCloser implements Runnable {

    final PeerCleanupTask owner;

    IdlePeerCloser(PeerCleanupTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();
        List<DataChannelPeer> peersSnapshot = owner.owner.peerManager.getPeerList();
        for (DataChannelPeer peer : peersSnapshot) {
            long interval = (currentTime - peer.lastActiveTime)/1000;
            // Example: a maximum of 20 connections gives a threshold of 10. With 10 peers, a peer
            // idle for 301 s is closed; with 9 peers, none are.
            if (interval > 5 * 60 && owner.owner.peerManager.getPeerCount() >= owner.config.getMaxPeerConns()/2) {
                Logger.i("peer " + peer.peerId + " idle for " + interval + ", close it");
                peer.sendClose();
            }
        }
    }
}
