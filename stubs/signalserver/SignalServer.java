// Stand-in for the signal server, which can't be had here: a small WebSocket relay on a loopback
// port. A client connects as ?id=PEER; {"action":"signal","to_peer_id":X,"data":D} reaches X as
// {"action":"signal","from_peer_id":SENDER,"data":D}. {"action":"compress","supported":true} is
// answered the same way, and after it that client's messages go as zlib-deflated binary frames.
package signalserver;

import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

public class SignalServer extends WebSocketServer {

    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final Map<WebSocket, Boolean> compressed = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * Port 0 takes a free one; see getPort once started.
     */
    public SignalServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /**
     * Starts and waits until the port is bound; returns the ws:// address to give clients.
     */
    public String startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("not started");
        return "ws://127.0.0.1:" + getPort();
    }

    public boolean isConnected(String peerId) {
        return clients.containsKey(peerId);
    }

    /**
     * Drops a client with a non-normal close code, as a server going away would.
     */
    public void drop(String peerId) {
        WebSocket conn = clients.get(peerId);
        if (conn != null) conn.close(1001, "dropped");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int at = resource.indexOf("id=");
        if (at < 0) {
            conn.close(1008, "no id");
            return;
        }
        String id = resource.substring(at + 3).split("&")[0];
        conn.setAttachment(id);
        clients.put(id, conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = conn.getAttachment();
        if (id != null) clients.remove(id, conn);
        compressed.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json = JSONObject.parseObject(message);
        String action = json.getString("action");
        if ("compress".equals(action)) {
            JSONObject reply = new JSONObject();
            reply.put("action", "compress");
            reply.put("supported", true);
            conn.send(reply.toJSONString());
            compressed.put(conn, Boolean.TRUE);
        } else if ("signal".equals(action)) {
            WebSocket to = clients.get(json.getString("to_peer_id"));
            if (to == null) return;
            JSONObject relayed = new JSONObject();
            relayed.put("action", "signal");
            relayed.put("from_peer_id", conn.<String>getAttachment());
            relayed.put("data", json.getJSONObject("data"));
            send(to, relayed);
        }
    }

    /**
     * Text, or a zlib-deflated binary frame once the client asked for compression.
     */
    private void send(WebSocket to, JSONObject message) {
        byte[] text = message.toJSONString().getBytes(StandardCharsets.UTF_8);
        if (!compressed.containsKey(to)) {
            to.send(message.toJSONString());
            return;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        to.send(out.toByteArray());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
