/*
 * Self-rescheduling main-thread loop: each run logs and resets the scheduler's loaded-peer count,
 * hands checkPeers to the shared executor, then reposts itself after the computed delay.
 */
package app.loader;

import com.orhanobut.logger.Logger;

import app.net.ExecutorHolder;

class CheckScheduleTask implements Runnable {

    final PeerScheduler scheduler;

    CheckScheduleTask(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // The delay is read before the count is zeroed, so it reflects the previous check's
        // requests.
        long delay = scheduler.getCheckDelay();
        Logger.i("loaded peers " + scheduler.loadedPeerCount + " next checkDelay is " + delay);
        scheduler.loadedPeerCount = 0;
        ExecutorHolder.getInstance().execute(new CheckPeersTask(this));
        PeerScheduler.mainHandler.postDelayed(this, delay);
    }
}
