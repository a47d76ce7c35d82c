package com.galvilor.sdk;

import org.webrtc.PeerConnection;

/**
 * Settings of one P2P session; each has a working default.
 */
public class P2pConfig {

    /**
     * Gives the player's buffered time.
     */
    public interface PlayerStats {
        /**
         * Buffered playback time in ms.
         */
        long onBufferedDuration();
    }

    /**
     * This default points at the local machine, so a real session must set its own address.
     */
    private String wsSignalerAddr = "ws://localhost:8080";
    private boolean signalCompressed = true;
    private PlayerStats playerStats;
    /**
     * No setter here checks its value, so zero or negative values pass through unchanged.
     */
    private int maxPeerConns = 10;
    private boolean setTopBox;
    /**
     * 1 GiB, which is 1,073,741,824 bytes; the L makes the product a long.
     */
    private long maxBufferSize = 1024 * 1024 * 1024L;
    /**
     * 30 segments by default.
     */
    private int memoryCacheCountLimit = 30;
    /**
     * 6000 ms, that is 6 seconds.
     */
    private int dcDownloadTimeout = 6000;
    /**
     * Null by default, which means the default ICE servers.
     */
    private PeerConnection.RTCConfiguration webRTCConfig;

    /**
     * A ws://host:port address; the peer id is appended as ?id=.
     */
    public String getWsSignalerAddr() {
        return wsSignalerAddr;
    }

    public void setWsSignalerAddr(String wsSignalerAddr) {
        this.wsSignalerAddr = wsSignalerAddr;
    }

    public boolean isSignalCompressed() {
        return signalCompressed;
    }

    public void setSignalCompressed(boolean signalCompressed) {
        this.signalCompressed = signalCompressed;
    }

    /**
     * Null when the app gives none.
     */
    public PlayerStats getPlayerStats() {
        return playerStats;
    }

    public void setPlayerStats(PlayerStats playerStats) {
        this.playerStats = playerStats;
    }

    public int getMaxPeerConns() {
        return maxPeerConns;
    }

    public void setMaxPeerConns(int maxPeerConns) {
        this.maxPeerConns = maxPeerConns;
    }

    public boolean isSetTopBox() {
        return setTopBox;
    }

    public void setSetTopBox(boolean setTopBox) {
        this.setTopBox = setTopBox;
    }

    /**
     * Disk cache size in bytes.
     */
    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    /**
     * Segments kept in memory; 0 keeps them on disk only, which needs a disk cache (VOD or a
     * set-top box).
     */
    public int getMemoryCacheCountLimit() {
        return memoryCacheCountLimit;
    }

    public void setMemoryCacheCountLimit(int memoryCacheCountLimit) {
        this.memoryCacheCountLimit = memoryCacheCountLimit;
    }

    /**
     * Longest wait in ms for a segment from a peer.
     */
    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public void setDcDownloadTimeout(int dcDownloadTimeout) {
        this.dcDownloadTimeout = dcDownloadTimeout;
    }

    /**
     * Null for the default ICE servers.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }

    public void setWebRTCConfig(PeerConnection.RTCConfiguration webRTCConfig) {
        this.webRTCConfig = webRTCConfig;
    }
}
