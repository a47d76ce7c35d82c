package app.net;

/**
 * Only a commit's trim calls this, with the cache's monitor held, so it should not block.
 */
public interface DiskCacheListener {

    /**
     * Called for each entry dropped to keep the cache within its size.
     */
    void onDiskEntryRemoved(String key);
}
