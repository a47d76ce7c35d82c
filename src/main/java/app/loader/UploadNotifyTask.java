package app.loader;

/**
 * Passes uploaded KB, despite the field name, to the stats listener on the main thread.
 */
class UploadNotifyTask implements Runnable {

    final PeerScheduler scheduler;
    final long uploadedBytes;

    UploadNotifyTask(PeerScheduler scheduler, long uploadedBytes) {
        this.scheduler = scheduler;
        this.uploadedBytes = uploadedBytes;
    }

    @Override
    public void run() {
        scheduler.statsListener.onP2pUploaded(uploadedBytes);
    }
}
