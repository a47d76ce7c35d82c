// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection. A channel is paired with the other side's; send hands
// the bytes to that side's observer on the callback thread, in order.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        /**
         * Never called here, unlike WebRTC, which reports buffered-amount changes as sends queue.
         */
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    private final Executor callbacks;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private volatile DataChannel other;

    DataChannel(String label, Executor callbacks) {
        this.label = label;
        this.callbacks = callbacks;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * Runs on the callback thread: both ends of a pair become OPEN.
     */
    static void join(DataChannel a, DataChannel b) {
        a.other = b;
        b.other = a;
        a.setState(State.OPEN);
        b.setState(State.OPEN);
    }

    private void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    /**
     * Fails unless open; delivers the bytes between position and limit.
     */
    public boolean send(Buffer buffer) {
        final DataChannel to = other;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer data = buffer.data.duplicate();
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        final boolean binary = buffer.binary;
        callbacks.execute(() -> {
            Observer receiver = to.observer;
            if (to.state == State.OPEN && receiver != null) {
                receiver.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
            }
        });
        return true;
    }

    /**
     * Closes this end and, on the callback thread, the other.
     */
    public void dispose() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        final DataChannel to = other;
        if (to != null) callbacks.execute(() -> {
            if (to.state != State.CLOSED) to.setState(State.CLOSED);
        });
    }
}
