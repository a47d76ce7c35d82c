package app.loader;

/**
 * Passes downloaded KB, despite the field name, to the stats listener on the main thread.
 */
class DownloadNotifyTask implements Runnable {

    final PeerScheduler scheduler;
    final long downloadedBytes;

    DownloadNotifyTask(PeerScheduler scheduler, long downloadedBytes) {
        this.scheduler = scheduler;
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public void run() {
        scheduler.statsListener.onP2pDownloaded(downloadedBytes);
    }
}
