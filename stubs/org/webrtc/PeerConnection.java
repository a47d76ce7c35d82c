// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): an
// in-process loopback between connections of one JVM. An offer carries a fresh token; the
// connection that applies it answers with the same token; when the offerer applies that answer
// the two are joined: the answerer gets onDataChannel, both see ICE CONNECTED and their channels
// OPEN. Every observer call runs on the factory's callback thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Offer and answer meet through the static answering map, so createAnswer works only after
 * setRemoteDescription of the offer, and the offerer's setRemoteDescription of the answer queues
 * the join ahead of its onSetSuccess; unlike WebRTC, no candidates are gathered and
 * onSignalingChange, onIceCandidate and onIceGatheringChange are never called.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE }

    public enum IceGatheringState { NEW }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String url;

        IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = new ArrayList<>(iceServers);
        }
    }

    /**
     * Answering connections waiting for their offerer, by token.
     */
    private static final Map<String, PeerConnection> answering = new ConcurrentHashMap<>();

    private final Observer observer;
    private final Executor callbacks;
    private volatile String offeredToken;
    private volatile SessionDescription remoteDescription;
    private volatile DataChannel channel;
    private volatile PeerConnection other;
    private volatile boolean disposed;

    PeerConnection(Observer observer, Executor callbacks) {
        this.observer = observer;
        this.callbacks = callbacks;
    }

    /**
     * The init is ignored here, so ordered and maxRetransmits have no effect, unlike WebRTC.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(label, callbacks);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        offeredToken = UUID.randomUUID().toString();
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, offeredToken);
        callbacks.execute(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            callbacks.execute(() -> sdpObserver.onCreateFailure("no remote offer"));
            return;
        }
        answering.put(offer.description, this);
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, offer.description);
        callbacks.execute(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Always succeeds and ignores the description, where WebRTC reports onSetFailure for one
        // it cannot apply.
        callbacks.execute(sdpObserver::onSetSuccess);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        if (description.type == SessionDescription.Type.ANSWER) {
            PeerConnection answerer = description.description.equals(offeredToken)
                    ? answering.remove(description.description) : null;
            if (answerer == null || disposed) {
                callbacks.execute(() -> sdpObserver.onSetFailure("answer matches no offer"));
                return;
            }
            callbacks.execute(() -> join(answerer));
        }
        callbacks.execute(sdpObserver::onSetSuccess);
    }

    /**
     * Runs on the callback thread.
     */
    private void join(PeerConnection answerer) {
        if (answerer.disposed) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return;
        }
        other = answerer;
        answerer.other = this;
        if (channel != null) {
            answerer.channel = new DataChannel(channel.label, callbacks);
            answerer.observer.onDataChannel(answerer.channel);
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (channel != null) DataChannel.join(channel, answerer.channel);
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Accepted and ignored: the loopback needs no route.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    /**
     * Closes this end; the other side's observer sees ICE CLOSED.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (remoteDescription != null) answering.remove(remoteDescription.description, this);
        DataChannel own = channel;
        if (own != null) own.dispose();
        PeerConnection to = other;
        if (to != null) callbacks.execute(() -> {
            if (!to.disposed) to.observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }
}
