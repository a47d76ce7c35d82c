/*
 * Callbacks a DataChannelPeer makes about data sent to or received from one remote peer, keyed by
 * that peer's id. They cover segments received or uploaded, pieces not found, SNs held or lost,
 * and download errors.
 */
package app.loader;

/**
 * What a DataChannelPeer reports of its remote peer's data events.
 */
public interface PeerEventListener {

    void onDownloadError(String peerId, String segId, long sn);

    void onSegmentReceived(String peerId, int level, long sn, String segId, byte[] data);

    void onPieceNotFound(String peerId, String segId, long sn);

    void onDataChannelNoop(String peerId, String segId, long sn);

    void onSegmentUploaded(String peerId, String segId, long sn, long size);

    void onPeerHasSegment(String peerId, long sn);

    void onDcSegmentLost(String peerId, long sn);
}
