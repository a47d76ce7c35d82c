package app.loader;

/**
 * Passes uploaded KB to the stats listener on the main thread.
 */
class UploadNotifyTask implements Runnable {

    final PeerScheduler scheduler;
    final long uploadedKb;

    UploadNotifyTask(PeerScheduler scheduler, long uploadedKb) {
        this.scheduler = scheduler;
        this.uploadedKb = uploadedKb;
    }

    @Override
    public void run() {
        scheduler.statsListener.onP2pUploaded(uploadedKb);
    }
}
