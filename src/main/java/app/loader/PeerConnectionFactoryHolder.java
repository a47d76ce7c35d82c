/*
 * Holds one process-wide WebRTC PeerConnectionFactory, built lazily on the first getInstance call
 * after the WebRTC library is initialized with that context. Double-checked locking on the
 * volatile instance keeps it to one construction. peekInstance returns null until then.
 */
package app.loader;

import android.content.Context;

import com.orhanobut.logger.Logger;

import org.webrtc.PeerConnectionFactory;

/**
 * 创建及管理 org.webrtc.PeerConnectionFactory
 */
public class PeerConnectionFactoryHolder {

    private static volatile PeerConnectionFactoryHolder instance = null;
    private PeerConnectionFactory factory;

    private PeerConnectionFactoryHolder(Context context) {
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions();
        // Initialization has to run before the builder creates the factory.
        PeerConnectionFactory.initialize(initializationOptions);
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static PeerConnectionFactoryHolder peekInstance() {
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    public static PeerConnectionFactoryHolder getInstance(Context context) {
        // The context is only used on the first call; later callers get the existing instance.
        if (instance == null) {
            synchronized (PeerConnectionFactoryHolder.class) {
                if (instance == null) {
                    Logger.i("initialize PCFactory");
                    instance = new PeerConnectionFactoryHolder(context);
                }
            }
        }
        return instance;
    }
}
