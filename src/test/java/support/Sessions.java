/*
 * A JUnit rule that starts a local SignalServer before each test and sets the shared config and
 * static TrackingUtils and CountdownTimer state. Every TrackerClient it starts is recorded, and
 * all of them are destroyed before the server stops. start blocks until the server sees the
 * client; pair builds on it by having A connect to B and waiting until each scheduler holds one
 * peer.
 */
package support;

import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.tracking.TrackingUtils;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.net.CountdownTimer;
import signalserver.SignalServer;

/**
 * Starts TrackerClients against a stand-in signal server, with VOD defaults and an empty
 * playback buffer, and stops them all after the test.
 */
public class Sessions extends ExternalResource {

    /**
     * Every client started by this rule uses this config, so a test can change it before calling
     * start.
     */
    public final P2pConfig config = new P2pConfig();
    public SignalServer server;
    private final List<TrackerClient> clients = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server = new SignalServer(0);
        config.setWsSignalerAddr(server.startAndWait());
        config.setMaxPeerConns(2);
        // These are static settings, so they are reset here to keep one test's values from leaking
        // into the next.
        TrackingUtils.setLive(false);
        TrackingUtils.setMaxPrefetchSN(Long.MAX_VALUE);
        TrackingUtils.setPartialCacheEnabled(false);
        CountdownTimer.getInstance().markStart();
        CountdownTimer.getInstance().setEndTime(0);
    }

    @Override
    protected void after() {
        // Clients go first, then the server.
        for (TrackerClient client : clients) client.destroy();
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public TrackerClient start(String id, String channel, P2pStatisticsListener stats) throws Exception {
        TrackerClient client = new TrackerClient(RuntimeEnvironment.getApplication(), id, channel, config, stats);
        clients.add(client);
        // Without this wait, connectPeer could signal before the client is registered on the
        // server.
        Await.until(id + " on the signal server", () -> server.isConnected(id));
        return client;
    }

    /**
     * A and B on one channel, each in the other's scheduler.
     */
    public TrackerClient[] pair(P2pStatisticsListener statsA, P2pStatisticsListener statsB) throws Exception {
        TrackerClient a = start("A", "live-1", statsA);
        TrackerClient b = start("B", "live-1", statsB);
        // Only A starts the connection; B joins through the signaling that follows.
        a.connectPeer("B");
        Await.until("both joined", () -> a.getScheduler().getPeerCount() == 1 && b.getScheduler().getPeerCount() == 1);
        return new TrackerClient[] {a, b};
    }
}
