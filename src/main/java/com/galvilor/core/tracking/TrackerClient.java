/*
 * Sets up one P2P session and routes signals between the signal server, the peers and the
 * scheduler. The constructor prepares a per-peer cache folder, the peer connection factory and the
 * HTTP client, then builds the scheduler and connects the signaler. Peers live in a map keyed by
 * remote id: connectPeer makes an offering peer, and a signal from an unknown id makes an
 * answering one. Each peer reports back through the onPeer methods; its signals go out via the
 * signaler, and its state changes go to the scheduler. destroy shuts all three down.
 */
package com.galvilor.core.tracking;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.loader.DataChannelPeer;
import app.loader.PeerConnectionFactoryHolder;
import app.loader.PeerScheduler;
import app.loader.PeerTracker;
import app.net.HttpClientHolder;
import app.signal.SignalerClient;
import app.signal.SignalerListener;

/**
 * The start of a session: joins the signal server, the peers and the scheduler that segments
 * are loaded through. With no tracker server to list peers, the app names them in connectPeer.
 */
public class TrackerClient implements PeerTracker, SignalerListener {

    private final String peerId;
    private final String channel;
    private final P2pConfig config;
    private final PeerScheduler scheduler;
    private final SignalerClient signaler;
    /**
     * Keyed by remote peer id; a concurrent map, because the onPeer methods read it without this
     * object's lock.
     */
    final Map<String, DataChannelPeer> peers = new ConcurrentHashMap<>();

    public TrackerClient(Context context, String peerId, String channel, P2pConfig config,
                         P2pStatisticsListener statsListener) throws URISyntaxException {
        this.peerId = peerId;
        this.channel = channel;
        this.config = config;
        // Each local peer id gets its own segments folder under the app cache.
        TrackingUtils.setCacheDir(new File(context.getCacheDir(), "segments-" + peerId));
        PeerConnectionFactoryHolder.getInstance(context);
        HttpClientHolder.create(0);
        scheduler = new PeerScheduler(config, statsListener);
        signaler = new SignalerClient(peerId, config);
        // The listener is set before connect, so no signaler event can arrive without it.
        signaler.setListener(this);
        signaler.connect();
    }

    public PeerScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Offers a connection to the peer with this id through the signal server.
     */
    public void connectPeer(String remoteId) {
        createPeer(remoteId, true);
    }

    private synchronized DataChannelPeer createPeer(String remoteId, boolean initiator) {
        DataChannelPeer peer = new DataChannelPeer(peerId, remoteId, initiator, config, this,
                TrackingUtils.isLive(), channel);
        peers.put(remoteId, peer);
        return peer;
    }

    public void destroy() {
        signaler.close();
        for (DataChannelPeer peer : peers.values()) {
            peer.disconnect();
        }
        peers.clear();
        scheduler.destroy();
    }

    @Override
    public void onOpen() {
        Logger.i("signaler opened for " + peerId);
    }

    @Override
    public void onClose() {
        Logger.i("signaler closed for " + peerId);
    }

    /**
     * A signal from a peer not known yet is an offer: it creates the answering peer.
     */
    @Override
    public synchronized void onMessage(JSONObject message) {
        String fromPeerId = message.getString("from_peer_id");
        JSONObject data = message.getJSONObject("data");
        // Only signal actions that carry a sender id and data are handled; anything else is
        // dropped.
        if (!"signal".equals(message.getString("action")) || fromPeerId == null || data == null) {
            return;
        }
        DataChannelPeer peer = peers.get(fromPeerId);
        if (peer == null) {
            // A first signal from an unknown id is taken as an offer, so this side answers it.
            peer = createPeer(fromPeerId, false);
        }
        peer.sendRaw(data);
    }

    public void onPeerSignal(String remoteId, JSONObject data) {
        signaler.sendSignal(remoteId, data);
    }

    public void onPeerConnected(String remoteId) {
        scheduler.sendLoadedSNs(peers.get(remoteId));
    }

    public void onPeerMetadata(String remoteId, JSONArray array) {
        DataChannelPeer peer = peers.get(remoteId);
        if (peer == null) return;
        // Haves go on the peer before the scheduler hears of it, so the scheduler sees them at
        // once.
        peer.updateHaves(array);
        scheduler.onPeerJoined(peer, array);
    }

    public void onPeerFailed(String remoteId) {
        removePeer(remoteId);
    }

    public void onPeerClosed(String remoteId) {
        removePeer(remoteId);
    }

    private void removePeer(String remoteId) {
        // Removing before disconnecting turns a second failed or closed report for the same id
        // into a no-op.
        DataChannelPeer peer = peers.remove(remoteId);
        if (peer == null) return;
        peer.disconnect();
        scheduler.onPeerRemoved(remoteId);
    }
}
