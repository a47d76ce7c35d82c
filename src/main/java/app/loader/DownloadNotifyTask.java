package app.loader;

/**
 * Passes downloaded KB to the stats listener on the main thread.
 */
class DownloadNotifyTask implements Runnable {

    final PeerScheduler scheduler;
    final long downloadedKb;

    DownloadNotifyTask(PeerScheduler scheduler, long downloadedKb) {
        this.scheduler = scheduler;
        this.downloadedKb = downloadedKb;
    }

    @Override
    public void run() {
        scheduler.statsListener.onP2pDownloaded(downloadedKb);
    }
}
