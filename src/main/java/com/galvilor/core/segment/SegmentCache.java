/*
 * Two-level segment store: an in-memory LRU keyed by segment id, and a DiskLruCache keyed by
 * "level-SN" that holds whole serialized Segment objects. Reads check memory first, then disk, and
 * copy disk hits back into memory; writes go to both. The disk tier is used only while it opened
 * successfully and is not closed; otherwise calls fall back to memory alone. Removals reach the
 * CacheListener, memory ones as onSegmentRemoved and disk ones as onSegmentEvicted.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

import app.net.DiskCacheListener;
import app.net.DiskLruCache;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;

import app.util.CommonUtils;

public class SegmentCache implements DiskCacheListener {

    public interface CacheListener {
        void onSegmentRemoved(long SN);
        void onSegmentEvicted(long SN);
    }

    /**
     * Null when the memory limit is not positive, so every access checks it.
     */
    private LruCache<String, Segment> memoryCache;

    /**
     * Null when disk caching is off or opening failed.
     */
    private volatile DiskLruCache diskCache;
    private boolean diskEnabled;

    /**
     * Package-private so MemoryCache can notify it on removal.
     */
    CacheListener listener;

    /**
     * At least one limit must be non-zero; a zero disk capacity turns the disk tier off, and a
     * non-positive memory count leaves the memory tier out.
     */
    public SegmentCache(int memoryLimitCount, long diskCapacity, File diskCacheDirectory) {
        // 二者必须至少启用一个
        if (memoryLimitCount == 0 && diskCapacity == 0)
            throw new IllegalStateException("Disable memoryCache and diskCache at the same time!");

        diskEnabled = diskCapacity != 0;
        initMemoryCache(memoryLimitCount);
        if (diskEnabled) {
            // the long is narrowed to int before the division
            int currentTimeSeconds = (int) new Date().getTime() / 1000;
            // The seconds value is passed as the version code, with one value per entry, which is
            // read and written at stream index 0.
            initDiskLruCache(diskCacheDirectory, currentTimeSeconds, 1, diskCapacity);
        }
    }

    public Segment getSegment(String segmentId, String keyForDiskCache) {
        Segment segment = null;
        if (diskEnabled && diskCache != null && !diskCache.isClosed()) {
            segment = memoryCache != null ? memoryCache.get(segmentId) : null;
            if (segment == null) {
                Logger.d("getSegment " + segmentId + " from diskCache");
                InputStream fis = null;
                ObjectInputStream ois = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(keyForDiskCache);
                    if (snapshot == null)
                        return null;
                    fis = snapshot.getInputStream(0);
                    ois = new ObjectInputStream(fis);
                    segment = (Segment) ois.readObject();
                    // A disk hit is copied into memory under the requested id.
                    if (segment != null && memoryCache != null)
                        memoryCache.put(segmentId, segment);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    CommonUtils.closeQuietly(ois);
                    CommonUtils.closeQuietly(fis);
                }
                if (segment == null)
                    return null;
                // Disk entries are keyed by level and SN, not by id, so a stored segment with the
                // same level and SN but a different id is rejected here.
                if (!segment.getSegId().equals(segmentId)) { // 如果segmentId不相等则返回null
                    Logger.e("diskCache segId " + segment.getSegId() + " not match " + segmentId);
                    return null;
                }
                return segment;   // 返回segment
            } else { // 内存中命中
                return segment;
            }

        } else {  // 不启用diskCache
            // Also reached when disk caching is enabled but the cache is null or closed.
            Logger.d("getSegment " + segmentId + " from memoryCache");
            segment = memoryCache != null ? memoryCache.get(segmentId) : null;
            return segment;
        }
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the disk key, then the memory id; an IOException counts as absent from disk, and the
     * memory lookup also refreshes the entry's LRU order.
     */
    public boolean hasSegment(String segmentId, String keyForDiskCache) {
        if (diskEnabled && diskCache != null && !diskCache.isClosed()) {
            boolean objInDiskCache = false;
            try {
                objInDiskCache = (diskCache.get(keyForDiskCache) != null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (objInDiskCache || (memoryCache != null && memoryCache.get(segmentId) != null))
                return true;
        } else {
            if (memoryCache != null && memoryCache.get(segmentId) != null)
                return true;
        }
        return false;
    }

    public void putSegment(String segmentId, Segment segment) {
        if (segment.getBufLength() == 0) { // 过滤空buf
            return;
        }
        Logger.d("memoryCache put segId " + segmentId);
        if (memoryCache != null)
            memoryCache.put(segmentId, segment);

        if (diskEnabled && diskCache != null && !diskCache.isClosed()) {
            String keyForDiskCache = segment.getKeyForDiskCache();
            OutputStream fos = null;
            ObjectOutputStream oos = null;
            DiskLruCache.Editor editor = null;
            try {
                editor = diskCache.edit(keyForDiskCache);
                // Null when the entry is already being edited; the disk write is skipped and any
                // memory copy remains.
                if (editor == null)
                    return;
                Logger.d("diskCache save segment " + keyForDiskCache + " length " + segment.getBufLength());
                fos = editor.newOutputStream(0);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(segment);
                // Committing publishes the entry and flush writes the journal; on failure the edit
                // is aborted so no partial entry remains.
                editor.commit();
                diskCache.flush();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                if (editor != null) editor.abort();
            } finally {
                CommonUtils.closeQuietly(oos);
                CommonUtils.closeQuietly(fos);
            }
        }
    }

    public void clear() {
        // Each evicted entry triggers MemoryCache.entryRemoved, so the listener hears
        // onSegmentRemoved once per segment.
        if (memoryCache != null)
            memoryCache.evictAll();
        if (diskEnabled && diskCache != null) {
            synchronized (diskCache) {
                if (diskCache != null) {
                    try {
                        Logger.i("removeAllSegments");
                        diskCache.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Forwards to onSegmentEvicted, the same callback that disk removals use, not
     * onSegmentRemoved.
     */
    public void notifySegmentRemoved(long SN) {
        if (listener != null)
            listener.onSegmentEvicted(SN);
    }

    // DiskLruCache
    @Override
    public void onDiskEntryRemoved(String key) {
        // Takes the SN from the "level-SN" key, e.g. "2-15" gives 15; a key without a dash throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        long segmentSN = Long.parseLong(key.split("-")[1]);

        if (listener != null)
            listener.onSegmentEvicted(segmentSN);
        Logger.i("onEntryRemoved " + segmentSN);
    }

    private void initMemoryCache(int memoryLimitCount) {
        Logger.i("initMemoryCache, limit is " + memoryLimitCount);
        if (memoryCache == null && memoryLimitCount > 0) {
            memoryCache = new MemoryCache(this, memoryLimitCount);
        }
    }

    private void initDiskLruCache(File cacheDir, int versionCode, int valueCount, long diskCapacity) {
        Logger.i("initDiskLruCache, limit is " + diskCapacity);
        // Opens only when not already open. A failed open leaves diskCache null, which sends later
        // calls to the memory-only paths. A successful open registers this object so that disk
        // removals reach onDiskEntryRemoved.
        if (diskCache == null || diskCache.isClosed()) {
            try {
                diskCache = DiskLruCache.open(cacheDir, versionCode, valueCount, diskCapacity);
                diskCache.setListener(this);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }


}
