/*
 * Performs the same teardown as ChannelCloseTask, for PeerChannel.dispose(): it unregisters and
 * disposes the data channel, then disposes the peer connection, nulling each field.
 */
package app.loader;

class ChannelDisposeTask implements Runnable {

    final PeerChannel owner;

    ChannelDisposeTask(PeerChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.dataChannel != null) {
            synchronized (owner.dataChannel) {
                if (owner.dataChannel != null) {
                    // Unregistering before dispose stops the channel from calling back into the
                    // owner while it is being freed.
                    owner.dataChannel.unregisterObserver();
                    owner.dataChannel.dispose();
                    owner.dataChannel = null;
                }
            }

        }
        if (owner.peerConnection != null) {
            synchronized (owner.peerConnection) {
                if (owner.peerConnection != null) {
                    owner.peerConnection.dispose();
                    owner.peerConnection = null;
                }
            }

        }
    }
}
