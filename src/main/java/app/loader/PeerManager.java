/*
 * Registry of data-channel peers keyed by peer id, backed by a ConcurrentHashMap so different
 * threads can add, remove and look up peers. The list getters return fresh copies, so callers
 * iterate a snapshot while the map keeps changing.
 */
package app.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerManager {

    private Map<String, DataChannelPeer> peerMap = new ConcurrentHashMap<>();

    public void clearPeers() {
        peerMap.clear();
    }

    public void removePeer(String peerId) {
        peerMap.remove(peerId);
    }

    public ArrayList<String> getPeerIds() {
        return new ArrayList<>(peerMap.keySet());
    }

    public List<DataChannelPeer> getPeerList() {
        return new ArrayList<>(peerMap.values());
    }

    /**
     * Returns true as soon as one peer reports isReady, and false for an empty map.
     */
    public boolean hasActivePeers() {
        if (peerMap.isEmpty()) return false;
        for (DataChannelPeer peer : peerMap.values()) {
            if (peer.isReady()) return true;
        }
        return false;
    }

    public int getPeerCount() {
        return peerMap.size();
    }

    public void addPeer(String peerId, DataChannelPeer peer) {
        peerMap.put(peerId, peer);
    }

    /**
     * Holds only ready peers; the capacity of 30 is a sizing hint, not a limit.
     */
    public ArrayList<DataChannelPeer> getActivePeers() {
        ArrayList<DataChannelPeer> activePeerList = new ArrayList<>(30);
        for (DataChannelPeer peer : peerMap.values()) {
            if (peer.isReady()) activePeerList.add(peer);
        }
        return activePeerList;
    }

    /**
     * Returns null for an unknown id, which every caller in the scheduler checks.
     */
    public DataChannelPeer getPeer(String peerId) {
        return peerMap.get(peerId);
    }

}
