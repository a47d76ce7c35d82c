/*
 * Runs repeatedly. Each run hands an IdlePeerCloser built from this task to the shared thread
 * pool, then reposts itself on the main handler to run again 15 seconds later.
 */
package app.loader;

import com.galvilor.sdk.P2pConfig;

import app.net.ExecutorHolder;

class PeerCleanupTask implements Runnable {
    final P2pConfig config;
    final PeerScheduler owner;

    PeerCleanupTask(PeerScheduler peerScheduler, P2pConfig config) {
        this.owner = peerScheduler;
        this.config = config;
    }

    @Override
    public void run() {
        ExecutorHolder.getInstance().execute(new IdlePeerCloser(this));

        PeerScheduler.mainHandler.postDelayed(this, 15000);
    }
}
