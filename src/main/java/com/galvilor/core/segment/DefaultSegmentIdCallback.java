/*
 * Derives a segment id by dropping everything from the first '?' onward, e.g. "a.ts?t=1" becomes
 * "a.ts"; URLs without '?' pass unchanged.
 */
package com.galvilor.core.segment;

import com.galvilor.sdk.SegmentIdCallback;

/**
 * 生成segmentId的默认逻辑（删除后缀）
 */
final class DefaultSegmentIdCallback implements SegmentIdCallback {

    @Override
    public String onSegmentId(int level, long SN, String urlString) {
        if (urlString.contains("?"))
            return urlString.substring(0, urlString.indexOf('?'));
        else
            return urlString;
    }
}
