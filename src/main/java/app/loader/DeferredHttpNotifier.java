/*
 * When run, passes a downloaded size in kilobytes to the statsListener reached through the
 * callback's owner, so the report can be handed to another thread.
 */
package app.loader;

class DeferredHttpNotifier implements Runnable {
    final SegmentLoadCallback owner;
    final long sizeKb;

    DeferredHttpNotifier(SegmentLoadCallback segmentLoadCallback, long sizeKb) {
        this.owner = segmentLoadCallback;
        this.sizeKb = sizeKb;
    }

    @Override
    public void run() {
        owner.owner.statsListener.onHttpDownloaded(sizeKb);
    }
}
