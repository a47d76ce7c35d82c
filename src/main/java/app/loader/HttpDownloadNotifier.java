/*
 * When run, passes a downloaded size in kilobytes to the statsListener of the callback's owning
 * scheduler, so the report can run on the main handler.
 */
package app.loader;

class HttpDownloadNotifier implements Runnable {
    final HttpSegmentCallback owner;
    final long sizeKb;

    HttpDownloadNotifier(HttpSegmentCallback httpSegmentCallback, long sizeKb) {
        this.owner = httpSegmentCallback;
        this.sizeKb = sizeKb;
    }

    @Override
    public void run() {
        owner.owner.statsListener.onHttpDownloaded(sizeKb);
    }
}
