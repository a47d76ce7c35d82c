/*
 * Runnable that runs the scheduler's peer prefetch check on whichever thread executes it.
 */
package app.loader;

class CheckPeersTask implements Runnable {

    final CheckScheduleTask checkTask;

    CheckPeersTask(CheckScheduleTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        checkTask.scheduler.checkPeers();
    }
}
