// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
