package com.galvilor.core.tracking;

import java.io.File;

/**
 * Stream facts the app sets before the start, and the cache folder the start sets.
 */
public class TrackingUtils {

    /**
     * These are static, so every session in the process shares them. volatile makes a write
     * visible to loader threads.
     */
    private static volatile boolean live;
    /**
     * Long.MAX_VALUE, the default, sets no limit. With 4, prefetch may take SN 4 but never 5.
     */
    private static volatile long maxPrefetchSN = Long.MAX_VALUE;
    private static volatile File cacheDir;
    /**
     * Off by default; a timed-out peer load then keeps none of its pieces.
     */
    private static volatile boolean partialCacheEnabled;

    public static boolean isLive() {
        return live;
    }

    public static void setLive(boolean live) {
        TrackingUtils.live = live;
    }

    /**
     * Last SN of a VOD stream; prefetch stops there.
     */
    public static long getMaxPrefetchSN() {
        return maxPrefetchSN;
    }

    public static void setMaxPrefetchSN(long maxPrefetchSN) {
        TrackingUtils.maxPrefetchSN = maxPrefetchSN;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File cacheDir) {
        TrackingUtils.cacheDir = cacheDir;
    }

    /**
     * When on, a peer load that timed out keeps its pieces and fetches the rest by HTTP Range.
     */
    public static boolean isPartialCacheEnabled() {
        return partialCacheEnabled;
    }

    public static void setPartialCacheEnabled(boolean partialCacheEnabled) {
        TrackingUtils.partialCacheEnabled = partialCacheEnabled;
    }
}
