// Stand-in for WebRTC's Android library (its native code does not load on a plain JVM): part of an
// in-process loopback, see PeerConnection. The factory owns the callback thread of its
// connections, as WebRTC's signaling thread.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {

    public static class InitializationOptions {

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "loopback-signaling");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Nothing native to load here.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration is ignored; WebRTC gathers candidates through its ICE servers.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer, task -> callbacks.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }));
    }
}
