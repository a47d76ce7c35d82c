/*
 * Keeps entries of valueCount files each within a byte budget, evicting the least recently used.
 * open checks its arguments, makes the folder and calls readJournal, which rebuilds entries from
 * the journal, deletes every file not belonging to a kept entry, rewrites the journal and trims. A
 * write goes through an Editor: its streams fill key.i.tmp files, and commit renames them over
 * key.i, updates size and trims, reporting each eviction to the listener. The entries map, size
 * and editing set are shared state guarded by the instance lock. Entries added since the last
 * flush are not in the journal, so the next open deletes them as strays.
 */
package app.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.CommonUtils;

/**
 * A size-bounded cache of files in one folder. Each entry is a key with valueCount files named
 * key.0, key.1, ...; the journal, written by flush, lists the keys from least to most recently
 * used under a header of appVersion and valueCount. Opening under another header drops every
 * entry, so a new appVersion starts empty.
 */
public final class DiskLruCache {

    static final String JOURNAL = "journal";

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    /**
     * Sum of the entries' byte lengths; it is above maxSize only until the trimToSize that follows
     * a change.
     */
    private long size;
    private boolean closed;
    private DiskCacheListener listener;
    /**
     * Key to the bytes of its files, in access order.
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(0, 0.75f, true);
    /**
     * Keys with an open Editor; a key stays here until its Editor commits or aborts.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be above 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.readJournal();
        return cache;
    }

    private String header() {
        return appVersion + " " + valueCount;
    }

    /**
     * Keeps the journal's entries whose files are all there when its header matches, and deletes
     * every other file.
     */
    private void readJournal() throws IOException {
        File journal = new File(directory, JOURNAL);
        if (journal.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(journal));
            try {
                // An empty journal, or one whose header differs, loads no entries, so the sweep
                // below deletes every file. For example, a header of 3 2 read with appVersion 4
                // and valueCount 2 loads nothing.
                if (header().equals(reader.readLine())) {
                    String key;
                    while ((key = reader.readLine()) != null) {
                        long length = 0;
                        for (File file : files(key)) {
                            // Once a file is missing the length sticks at -1. With valueCount 2, a
                            // 100-byte key.0 and no key.1 give 100 and then -1, so the key is
                            // dropped.
                            length = file.isFile() && length >= 0 ? length + file.length() : -1;
                        }
                        if (length >= 0) {
                            // Keys are read from least to most recently used, so inserting them in
                            // that order rebuilds the access order.
                            entries.put(key, length);
                            size += length;
                        }
                    }
                }
            } finally {
                CommonUtils.closeQuietly(reader);
            }
        }
        // File names of the surviving entries; everything else in the folder, the old journal
        // included, is deleted below.
        Set<String> kept = new HashSet<>();
        for (String key : entries.keySet()) {
            for (File file : files(key)) kept.add(file.getName());
        }
        File[] all = directory.listFiles();
        if (all != null) {
            for (File file : all) {
                if (!kept.contains(file.getName())) file.delete();
            }
        }
        // Writes a new journal, since the sweep removed the old one.
        flush();
        // Trims in case maxSize is now below the loaded total; no listener can be set yet during
        // open, so these removals go unreported.
        trimToSize();
    }

    private File[] files(String key) {
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = new File(directory, key + "." + i);
        }
        return files;
    }

    public void setListener(DiskCacheListener listener) {
        this.listener = listener;
    }

    /**
     * The entry's files, or null when the key has no entry.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        // With the map in access order, this lookup also marks the key most recently used.
        if (entries.get(key) == null) return null;
        return new Snapshot(files(key));
    }

    /**
     * Null while the key is being edited elsewhere.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        // Set.add is false when another Editor already holds the key.
        if (!editing.add(key)) return null;
        return new Editor(key);
    }

    private synchronized void complete(Editor editor) throws IOException {
        // The key is freed first, so a closed cache or a failed rename never leaves it held.
        editing.remove(editor.key);
        checkNotClosed();
        File[] clean = files(editor.key);
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File dirty = editor.dirty(i);
            // An index the Editor never opened has no dirty file, so it keeps the entry's earlier
            // key.i file, and that file is still counted.
            if (dirty.isFile() && !dirty.renameTo(clean[i])) {
                throw new IOException("cannot rename " + dirty);
            }
            // A clean file that does not exist adds 0.
            length += clean[i].length();
        }
        Long old = entries.put(editor.key, length);
        // Adjusts by the change: an entry growing from 300 to 500 bytes adds 200.
        size += length - (old == null ? 0 : old);
        trimToSize();
    }

    private void trimToSize() {
        // Evicts from the least recently used end; an entry bigger than maxSize is evicted too,
        // even right after its own commit.
        while (size > maxSize && !entries.isEmpty()) {
            Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
            Map.Entry<String, Long> entry = eldest.next();
            eldest.remove();
            size -= entry.getValue();
            for (File file : files(entry.getKey())) file.delete();
            // Runs under the cache's lock, inside commit or open.
            if (listener != null) listener.onDiskEntryRemoved(entry.getKey());
        }
    }

    /**
     * Writes the journal, so a later open with the same appVersion finds the entries in order.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        // Builds the journal in a temporary file and renames it, so the journal is replaced whole
        // rather than rewritten in place.
        File tmp = new File(directory, JOURNAL + ".tmp");
        BufferedWriter writer = new BufferedWriter(new FileWriter(tmp));
        try {
            writer.write(header());
            writer.newLine();
            for (String key : entries.keySet()) {
                writer.write(key);
                writer.newLine();
            }
        } finally {
            CommonUtils.closeQuietly(writer);
        }
        if (!tmp.renameTo(new File(directory, JOURNAL))) {
            throw new IOException("cannot write journal in " + directory);
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes the cache and removes all its files.
     */
    public synchronized void delete() throws IOException {
        // Marking closed first makes every later get, edit or flush throw, while isClosed still
        // answers.
        closed = true;
        entries.clear();
        editing.clear();
        size = 0;
        File[] all = directory.listFiles();
        if (all != null) {
            for (File file : all) file.delete();
        }
        // Only the files directly inside are deleted before the folder itself.
        if (directory.exists() && !directory.delete()) {
            throw new IOException("cannot delete " + directory);
        }
    }

    private void checkNotClosed() {
        if (closed) throw new IllegalStateException("cache is closed");
    }

    public final class Snapshot {
        private final File[] files;

        Snapshot(File[] files) {
            this.files = files;
        }

        public InputStream getInputStream(int index) throws IOException {
            // The file is opened at this call, so an eviction since get can make the open fail.
            return new FileInputStream(files[index]);
        }
    }

    public final class Editor {
        final String key;
        private final List<Closeable> streams = new ArrayList<>();

        Editor(String key) {
            this.key = key;
        }

        /**
         * Written here until commit renames it to key.index.
         */
        File dirty(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        public OutputStream newOutputStream(int index) throws IOException {
            OutputStream out = new FileOutputStream(dirty(index));
            // Kept so that commit or abort can close it.
            streams.add(out);
            return out;
        }

        /**
         * Publishes what was written, replacing the entry's earlier files.
         */
        public void commit() throws IOException {
            // Streams are closed before the rename, so the entry is measured with everything they
            // wrote.
            for (Closeable stream : streams) CommonUtils.closeQuietly(stream);
            complete(this);
        }

        /**
         * Drops what was written and frees the key for the next edit.
         */
        public void abort() {
            for (Closeable stream : streams) CommonUtils.closeQuietly(stream);
            // Takes the cache's own lock, the same one its synchronized methods take, since edit
            // and commit share the editing set.
            synchronized (DiskLruCache.this) {
                editing.remove(key);
            }
        }
    }
}
