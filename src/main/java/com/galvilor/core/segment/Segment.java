/*
 * Holds one media segment: its level, sequence number SN, id, URL, duration and downloaded bytes.
 * It is Serializable so that SegmentCache can write the whole object to disk, buffer included. Two
 * static settings are shared by all instances: the default content type copied at construction,
 * and the callback that derives the id from the URL.
 */
package com.galvilor.core.segment;

import com.galvilor.sdk.SegmentIdCallback;

import java.io.Serializable;
import java.util.Locale;

public class Segment implements Serializable {

    private String contentType;
    private int level;
    private long SN;
    private String segId;
    private String urlString;
    private byte[] buffer;
    private float duration;
    private int bufLength;
    private boolean completed;

    /**
     * Replaced on each successful download in HttpLoader and LoadCallback; a segment copies it
     * only when constructed.
     */
    private static String defaultContentType = "video/mp2t";       // 默认mimeType
    private static SegmentIdCallback segmentIdCallback = new DefaultSegmentIdCallback();

    public static String getDefaultContentType() {
        return defaultContentType;
    }

    /**
     * Builds the disk key "level-SN", e.g. level 2 and SN 15 give "2-15"; getKeyForDiskCache uses
     * the same format.
     */
    public static String makeKeyForDiskCache(int level, long SN) {
        return String.format(Locale.ENGLISH, "%d-%d", level, SN);
    }

    public static void setDefaultContentType(String defaultContentType) {
        Segment.defaultContentType = defaultContentType;
    }

    /**
     * A null callback is ignored, keeping the current one.
     */
    public static void setSegmentIdCallback(SegmentIdCallback callback) {
        if (callback != null) {
            Segment.segmentIdCallback = callback;
        }
    }

    public Segment(int level, long SN, String urlString, float duration) {
        this.contentType = defaultContentType;
        this.level = level;
        this.SN = SN;
        // The id comes from the static callback, e.g. the default turns "a.ts?t=1" into "a.ts".
        this.segId = segmentIdCallback.onSegmentId(level, SN, urlString);
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * Takes the id as given; the URL stays null and the duration stays 0.
     */
    public Segment(int level, long SN, String segId) {
        this.contentType = defaultContentType;
        this.level = level;
        this.SN = SN;
        this.segId = segId;
    }

    public int getBufLength() {
        return bufLength;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public float getDuration() {
        return duration;
    }

    public String getKeyForDiskCache() {
        return String.format(Locale.ENGLISH, "%d-%d", level, SN);
    }

    public int getLevel() {
        return level;
    }

    public long getSN() {
        return SN;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getSegId() {
        return segId;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * A null buffer throws NullPointerException here; an empty one gives bufLength 0, which
     * SegmentCache.putSegment skips.
     */
    public void setBuffer(byte[] buffer) {
        this.bufLength = buffer.length;
        this.buffer = buffer;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "Segment{" +
                "level=" + level +
                ", SN=" + SN +
                ", segId='" + segId + '\'' +
                ", duration=" + duration +
                '}';
    }
}
