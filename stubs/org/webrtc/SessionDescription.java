// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection. The description is the loopback's join token.
package org.webrtc;

public class SessionDescription {

    public enum Type {
        /**
         * WebRTC also has PRANSWER.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
