package app.loader;

/**
 * What a DataChannelPeer reports its connection to; callers cast it to TrackerClient.
 */
public interface PeerTracker {
}
