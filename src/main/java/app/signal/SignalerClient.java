/*
 * Keeps a WebSocket connection to the signalling server for one peer id and relays JSON between it
 * and a SignalerListener. Outgoing signals are wrapped with the target peer id and sent only while
 * the socket is open. Text frames are parsed as JSON, except the compress reply, which is handled
 * here; binary frames are inflated from deflate and then parsed. An abnormal close schedules a
 * reconnect on the main thread with a growing delay, and close() cancels any pending one.
 */
package app.signal;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import app.util.CommonUtils;

public class SignalerClient extends WebSocketClient {

    /**
     * Bound to the main looper, so reconnect attempts run on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it holds the task of the most recently constructed client; close() removes that
     * task from the handler.
     */
    private static Runnable reconnectTask;
    private  SignalerListener listener;
    /**
     * Seconds until the next reconnect; 0 means none has been scheduled yet.
     */
    private int retryDelay;

    private final P2pConfig config;

    public SignalerClient(String peerId, P2pConfig config) throws URISyntaxException {
        // The peer id is appended as the id query parameter of the configured address.
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s", peerId)), new Draft_6455());
        this.config = config;
        Logger.d("请求的websocket地址：%s", super.getURI());
        reconnectTask = new SignalerReconnectTask(this);
    }

    @Override
    public void close() {
        // Cancels a pending reconnect first, so a deliberate close is not followed by a scheduled
        // reconnect.
        handler.removeCallbacks(reconnectTask);
        super.close();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);

        // abnormal close: schedule a reconnect with a growing delay
        if (code != CloseFrame.NORMAL && retryDelay <= 300) {
            // The first delay is a random whole number of seconds from 15 to 59. Each later delay
            // is 1.3 times the previous one, truncated to int: 20 gives 26, then 33, then 42. The
            // cap is checked before growing, so a delay of 280 still schedules one more attempt
            // after 364 s. After that, no further reconnect is scheduled.
            if (retryDelay == 0) {
                retryDelay = (int)(Math.random() * 45 + 15);
            } else {
                retryDelay *= 1.3;
            }
            Logger.i(CommonUtils.newStringBuilder("signaler will reconnect after seconds ").append(retryDelay).toString());
            // postDelayed takes milliseconds.
            handler.postDelayed(reconnectTask, retryDelay * 1000);
        }

        // The listener hears about every close, normal or not, whether or not a reconnect was
        // scheduled.
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.e(CommonUtils.newStringBuilder("signaler connection failed, reason: ").append(ex.getMessage()).toString());
    }

    @Override
    public void onMessage(String message) {
        Logger.d("signaler onMessage string");
        Logger.d(message);
        JSONObject jsonMessage = JSONObject.parseObject(message);
        // A compress reply is only logged and never reaches the listener; every other message
        // does.
        if (jsonMessage.getString("action").equals("compress")) {
            if (jsonMessage.getBooleanValue("supported")) {
                Logger.i("signal compress is supported");
            }
        } else {
            if (listener != null) {
                listener.onMessage(jsonMessage);
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Logger.i("signaler websocket connection opened");
        // When compression is configured, the request is sent before the listener is told the
        // socket is open.
        if (config.isSignalCompressed()) {
            Logger.i("askCompress");
            JSONObject msg = new JSONObject();
            msg.put("action", "compress");
            msg.put("supported", true);
            sendJson(msg);
        }
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void setListener(SignalerListener listener) {
        this.listener = listener;
    }

    public void sendSignal(String toPeerId, JSONObject data) {
        JSONObject msg = new JSONObject();
        msg.put("to_peer_id", toPeerId);
        msg.put("action", "signal");
        msg.put("data", data);
        sendJson(msg);
    }

    private void sendJson(JSONObject message) {
        // While the socket is not open, the message is logged and dropped, not queued.
        if (isOpen()) {
            try {
                send(message.toJSONString());
            } catch (WebsocketNotConnectedException ex) {
                ex.printStackTrace();
            }
        } else {
            Logger.e("signaler send msg failed");
        }
    }

    // binary messages are deflate-compressed JSON
    @Override
    public void onMessage(ByteBuffer byteBuffer) {
        Logger.d("signaler onMessage ByteBuffer");

        // Inflates the whole backing array of the buffer.
        byte[] data = byteBuffer.array();
        Inflater inflater = new Inflater();
        inflater.reset();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] bytes;
        try {
            byte[] buffer = new byte[1024];
            // Inflates in 1 KB steps. If a step yields nothing while the inflater still needs
            // input or a dictionary, the stream is incomplete; the exception leaves bytes empty,
            // so nothing is forwarded.
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete deflate stream");
                }
                out.write(buffer, 0, count);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            bytes = new byte[0];
            e.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(out);
        }
        // Frees the inflater's native memory.
        inflater.end();
        // Only a non-empty result is decoded as UTF-8 and parsed.
        if (bytes.length > 0) {
            String stringData = "";
            try {
                stringData = new String(bytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject msg = JSONObject.parseObject(stringData);
            if (listener != null) {
                listener.onMessage(msg);
            }
        }
    }
}
