// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection. Candidates carry no meaning there.
package org.webrtc;

public class IceCandidate {

    /**
     * WebRTC's IceCandidate also carries serverUrl.
     */
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
