package app.loader;

/**
 * A remote peer as PeerChannel holds it; callers cast it to DataChannelPeer.
 */
public interface Peer {
}
