/*
 * When run, passes the given peer list unchanged to the owner's statsListener.onPeers.
 */
package app.loader;

import java.util.ArrayList;

class PeersNotifyTask implements Runnable {

    final PeerScheduler owner;
    final ArrayList peers;

    PeersNotifyTask(PeerScheduler owner, ArrayList peers) {
        this.owner = owner;
        this.peers = peers;
    }

    @Override
    public void run() {
        owner.statsListener.onPeers(peers);
    }
}
