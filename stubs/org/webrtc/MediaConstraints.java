// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection. It has no constraints to set.
package org.webrtc;

public class MediaConstraints {
}
