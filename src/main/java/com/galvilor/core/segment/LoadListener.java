package com.galvilor.core.segment;

import java.io.IOException;

/**
 * Result of one segment load, over HTTP or from a peer.
 */
public interface LoadListener {

    /**
     * Implementations may throw IOException, and callers have to handle it.
     */
    void onSuccess(byte[] data, String contentType) throws IOException;

    /**
     * timeout is true when the data did not arrive in time, so pieces already held may be used.
     */
    void onFailure(String segId, boolean timeout);
}
