/*
 * Lets the owner's player-stats buffered-duration reading run as a Callable task that returns a
 * Long.
 */
package app.loader;

import java.util.concurrent.Callable;

class BufferDurationCallable implements Callable<Long> {
    final PeerScheduler owner;

    BufferDurationCallable(PeerScheduler peerScheduler) {
        this.owner = peerScheduler;
    }

    @Override
    public Long call() {
        return owner.config.getPlayerStats().onBufferedDuration();
    }
}
