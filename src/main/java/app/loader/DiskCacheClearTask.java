/*
 * Clears the scheduler's segment cache and drops its reference under the scheduler's lock, so code
 * that writes to the cache under the same lock never sees a half-cleared cache.
 */
package app.loader;

class DiskCacheClearTask implements Runnable {
    final PeerScheduler owner;

    DiskCacheClearTask(PeerScheduler peerScheduler) {
        this.owner = peerScheduler;
    }

    @Override
    public void run() {
        synchronized (this.owner.lock) {
            if (this.owner.segmentCache != null) {
                this.owner.segmentCache.clear();
                // Once the reference is null, the null checks elsewhere skip cache use.
                this.owner.segmentCache = null;
            }
        }
    }
}
