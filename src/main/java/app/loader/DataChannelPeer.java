/*
 * Manages one WebRTC data channel to a remote peer, carrying JSON control events and the binary
 * pieces of segments in both directions. To download, requestSegment sends a REQUEST and arms a
 * timer. A PIECE header then resets the buffers, onPieceData collects the binary pieces, and
 * handleBinaryData checks and joins them for the listeners. To upload, a remote REQUEST runs a
 * PeerRequestTask, or is queued while pieceSending is set. A PIECE_ACK clears that flag and starts
 * the next queued request. The connected, awaitingPiece and choked flags together decide isReady.
 */
package app.loader;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.LoadListener;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import app.net.ExecutorHolder;
import app.util.CommonUtils;

/**
 * Peers sort by weight through compareTo, so a sorted list puts preferred peers first.
 */
public class DataChannelPeer implements Peer, Comparable {

    /**
     * One main-looper handler shared by all instances; here it only runs the 30 second connect
     * timeout.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String channelName;
    /**
     * When true, addHave keeps haveSet to a sliding window of recent sequence numbers.
     */
    private final boolean useBitmap;
    private PeerChannel dataChannel;
    public volatile boolean connected;
    /**
     * Holds the binary pieces of the segment being received; each PIECE event replaces it with a
     * fresh list.
     */
    private List<ByteBuffer> pieceBuffers;
    private Timer timer;
    public String peerId;
    public String connectionId;
    private long requestTime;
    /**
     * segId is the segment announced by the latest PIECE header; criticalSegId is the one asked
     * for through requestSegment, and success is reported only when they match.
     */
    private String segId;
    private String criticalSegId;
    public String platform;
    private int expectedSize;
    volatile PeerEventListener listener;
    /**
     * Sequence numbers of remote requests that arrived while an upload was in progress. Urgent
     * ones are added at the tail and others at the head, and pollRequest takes from the tail. So
     * urgent requests are served newest first, ahead of normal ones, which are served oldest
     * first.
     */
    private LinkedList<Long> requestQueue;
    private volatile LoadListener segmentListener;
    /**
     * True from sending a REQUEST until the pieces are handled or PIECE_NOT_FOUND arrives; while
     * true, isReady is false.
     */
    private volatile boolean awaitingPiece;
    private int level;
    private long sn;
    private TimerTask timeoutTask;
    private volatile PeerTracker tracker;
    /**
     * Number of binary pieces still expected for the current PIECE header; reaching zero triggers
     * assembly.
     */
    private int pendingAttachments;
    /**
     * 64 KiB, used both to split outgoing segments and to size the buffer in assemblePieces.
     */
    private int packetSize;           //  最大传输单元
    private Set<Long> haveSet;
    /**
     * Counts failures reported through recordFailure; a matched, successful segment resets it to
     * 0.
     */
    private int failureCount = 0;
    public long lastActiveTime = System.currentTimeMillis();
    private Runnable timeoutRunnable;
    /**
     * Running average transfer rate in bytes per millisecond, averaged over weightSamples
     * downloads.
     */
    private int weight = 0;
    private int weightSamples = 0;
    /**
     * Set by sendSegment and cleared by the remote's PIECE_ACK; while set, incoming requests are
     * queued.
     */
    private volatile boolean pieceSending;
    private volatile boolean choked;

    public DataChannelPeer(String localPeerId, String peerId, boolean initiator, P2pConfig config, PeerTracker tracker, boolean useBitmap, String multiClientChannelName) {
        this.peerId = peerId;
        this.tracker = tracker;
        // The id always puts the initiator first, so both ends build the same string: local "a"
        // initiating to "b" gives "a-b", and "b" answering "a" also gives "a-b".
        this.connectionId = initiator ? String.format("%s-%s", localPeerId, peerId) : String.format("%s-%s", peerId, localPeerId);
        this.platform = "unknown";
        this.haveSet = new HashSet<>();
        this.requestQueue = new LinkedList<>();
        this.pieceBuffers = new CopyOnWriteArrayList<>();
        this.packetSize = 64*1024;
        this.useBitmap = useBitmap;
        this.channelName = multiClientChannelName;
        dataChannel = new PeerChannel(connectionId, initiator, config, this);
        timer = new Timer();
        this.timeoutRunnable = new ConnectTimeoutTask(this);
        // Connect timeout of 30000 ms; it is cancelled by onSimpleChannelOpened, disconnect and
        // stop.
        mainHandler.postDelayed(timeoutRunnable, 30000);
        Logger.d("create timer for " + connectionId);
    }

    // 传输超时
    final void onDataTimeout() {
        Logger.w("datachannel timeout while downloading seg %s from %s", criticalSegId, peerId);
        if (segmentListener != null) {
            // The listener is checked again under its own lock, so a failure raced by a completing
            // download is reported at most once. It is cleared afterwards so that later data
            // reports nothing.
            synchronized(segmentListener) {
                if (segmentListener != null) {
                    segmentListener.onFailure(criticalSegId, true);
                    segmentListener = null;
                }
            }
        }
    }

    // 连接超时
    final void onConnectTimeout() {
        Logger.w("dc %s connection timeout", connectionId);
        // Reports the failed peer to the tracker, which must be a TrackerClient for the cast to
        // hold.
        if (tracker != null) {
            ((TrackerClient) tracker).onPeerFailed(peerId);
        }
    }

    /**
     * Takes the tail of the queue. Each entry the remote already has (in haveSet) is answered with
     * PIECE_NOT_FOUND and skipped by recursion. Returns 0 when nothing is left, and the caller
     * treats 0 as no request, so a queued sn of 0 is never served.
     */
    private long pollRequest() {
        if (requestQueue.isEmpty()) return 0;
        Long sn = requestQueue.pollLast();
        if (sn == null) return 0;
        if (haveSet.contains(sn)) {
            Logger.i("peer already has %d, notify peer", sn);
            sendPieceNotFound(null ,sn);
            return pollRequest();
        }
        return sn;
    }

    private void handleBinaryData() {
        Logger.d("handleBinaryData " + segId);
        // Sums the bytes left in each piece; for example pieces of 65536, 65536 and 1000 bytes
        // give 132072, which must equal the size from the PIECE header and pass
        // CommonUtils.isValidSize.
        int totalSize = 0;
        for(ByteBuffer buffer : pieceBuffers) {
            totalSize += buffer.remaining();
        }

        // 校验长度
        if (totalSize != expectedSize || !CommonUtils.isValidSize(totalSize)) {
            if (!CommonUtils.isValidSize(totalSize)) {
                Logger.w("bufSegId "+segId+" length is " + totalSize);
            } else {
                Logger.e(segId + " expectedSize %d not equal to totalSize %d!", expectedSize, totalSize);
            }
            // 校验失败
            if (segmentListener != null) {
                // On a failed check, the timeout is cancelled and the waiting loader fails before
                // the event listener hears of the download error.
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
                segmentListener.onFailure(segId, false);
                segmentListener = null;
            }
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onDownloadError(peerId, segId, sn);
                    }
                }
            }
        } else {
            // 拼接所有包
            ByteBuffer receivedBuffer = ByteBuffer.allocate(totalSize);
            for(ByteBuffer piece : pieceBuffers) {
                receivedBuffer.put(piece);
            }
            ((Buffer) receivedBuffer).flip();
            byte[] buffer = receivedBuffer.array();

            // 校验成功
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onSegmentReceived(peerId, level, sn, segId, receivedBuffer.array());
                    }
                }
            }
            if (segmentListener != null) {
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }

                try {
                    // Data for a segment other than the one requested is reported as a failure to
                    // the waiting loader, although the event listener above still received it.
                    if (segId.equals(criticalSegId)) {
                        if (segmentListener != null) {
                            segmentListener.onSuccess(buffer, Segment.getDefaultContentType());
                        }
                        failureCount = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId " + segId + " not equal to criticalSegId " + criticalSegId);
                        if (segmentListener != null) {
                            segmentListener.onFailure(segId, false);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (segmentListener != null) {
                        segmentListener.onFailure(segId, true);
                    }
                } finally {
                    // Clearing in finally makes sure the loader is notified once, whatever the
                    // outcome.
                    segmentListener = null;
                }
            }
        }
        // Reached on every path, so this peer becomes ready again after any complete piece set.
        awaitingPiece = false;
    }

    public void removeHave(Long sn) {
        if (sn == null) return;
        haveSet.remove(sn);
    }

    @Override
    public int compareTo(Object o) {
        DataChannelPeer p2 = (DataChannelPeer) o;
        // Peers with weight 0 sort before measured ones, and among measured peers the higher
        // weight comes first. For example, weights 0, 20 and 50 sort as 0, 50, 20, because
        // comparing 50 with 20 gives 20 - 50 = -30.
        return p2.getWeight() == 0 ? (this.weight == 0 ? 0 : 1) : this.weight == 0 ? -1 : p2.getWeight()- this.weight;
    }

    public long getSn() {
        return sn;
    }

    /**
     * Synchronized with the list replacement in the PIECE handler. Each piece's whole backing
     * array is copied, so each must fit in packetSize or put throws. The result is trimmed to the
     * bytes written, and an empty array is returned when there are no pieces.
     */
    public synchronized byte[] assemblePieces() {
        int count = pieceBuffers.size();
        if (count == 0) return new byte[0];
        ByteBuffer buffer = ByteBuffer.allocate(packetSize*count);
        for (int i = 0;i<count;i++) {
            buffer.put(pieceBuffers.get(i).array());
        }
        ((Buffer) buffer).flip();
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    public int getWeight() {
        return weight;
    }

    public boolean isReady() {
        // A peer takes a new request only when connected, not waiting for a piece and not choked.
        return connected && !awaitingPiece && !choked;
    }

    public void sendChoke() {
        JSONObject json = new JSONObject();
        json.put("event", "CHOKE");
        sendJson(json);
    }

    public void sendClose() {
        JSONObject json = new JSONObject();
        json.put("event", "CLOSE");
        sendJson(json);
    }

    public void setChoked() {
        choked = true;
    }

    public void clearTracker() {
        tracker = null;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public String toString() {
        return "peerId " + peerId + " weight " + weight + " platform " + platform + ",\n";
    }

    private boolean sendJson(JSONObject json) {
        // Returns false without sending when the channel is missing or not connected; only
        // sendSegment acts on the result.
        if (dataChannel != null && dataChannel.isConnected()) {
            boolean isSuccess = dataChannel.sendJson(json);
            if (!isSuccess) {
                Logger.w("datachannel send json error!");
            }
            return isSuccess;
        }
        return false;
    }

    public void addHave(Long sn) {
        if (sn == null) return;
        haveSet.add(sn);
        if (useBitmap) {
            // With the bitmap, adding 100 drops 60 so the set keeps a window of 40; numbers up to
            // 40 drop nothing.
            Long toRemove = sn - 40;
            if (toRemove > 0) {
                haveSet.remove(toRemove);
                Logger.d("datachannel bitmap remove " + toRemove);
            }
        }

    }

    public boolean hasHave(Long sn) {
        return haveSet.contains(sn);
    }

    public void disconnect() {
        // Cancels the connect timeout first. A connected channel is closed, and one not yet
        // connected is disposed.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (dataChannel != null) {
            if (dataChannel.isConnected()) {
                dataChannel.close();
            } else {
                dataChannel.dispose();
            }
            connected = false;
        }
    }

    public void stop() {
        mainHandler.removeCallbacks(timeoutRunnable);
        connected = false;
        if (dataChannel != null) {
            dataChannel.dispose();
        }
    }

    public void sendRaw(JSONObject json) {
        dataChannel.handleSignal(json);
    }

    public void recordFailure() {
        failureCount ++;
        // Checked with ==, so CLOSE is sent once, when the tenth failure is recorded.
        if (failureCount == 10) {
            Logger.w("Close peer " + peerId);
            sendClose();
        }
    }

    public void onSimpleChannelOpened(String msg) {
        Logger.d("simplechannel opened " + msg);
        // Opening cancels the connect timeout. The tracker hears of the connection only once,
        // guarded by connected, and the flag stays false while no tracker is set.
        mainHandler.removeCallbacks(timeoutRunnable);

        if (!connected && tracker != null) {
            ((TrackerClient) tracker).onPeerConnected(peerId);
            connected = true;
        }
    }

    public void reportEvent(JSONObject report) {
        if (tracker != null) {
            ((TrackerClient) tracker).onPeerSignal(peerId, report);
        }
    }

    public void sendLost(long sn) {
        JSONObject json = new JSONObject();
        json.put("event", "LOST");
        json.put("sn", sn);
        sendJson(json);
    }

    public void onPieceData(ByteBuffer buffer) {
        pieceBuffers.add(buffer);

        if (--pendingAttachments == 0) {  // 收到一个分片
            // Rate in bytes per millisecond since our last request. The max avoids dividing by
            // zero; for example, 132072 bytes in 100 ms gives 1320.
            int currentRate = expectedSize/ (int) Math.max(1, System.currentTimeMillis() - requestTime);  // byte/ms
            // Incremental integer mean; a weight of 1000 from one sample becomes (1000 * 1 + 1320)
            // / 2 = 1160.
            weight = (weight * weightSamples + currentRate)/(++weightSamples);
            handleBinaryData();

            // The ACK is sent after handling whatever the check result, which frees the sender to
            // serve its next queued request.
            JSONObject json = new JSONObject();
            json.put("event", "PIECE_ACK");
            json.put("sn", sn);
            json.put("seg_id", segId);
            json.put("size", expectedSize);
            sendJson(json);
        }
    }

    public void onSimpleChannelFailed(String msg) {
        Logger.d("simplechannel failed " + msg);
        if (tracker != null) {
            ((TrackerClient) tracker).onPeerFailed(peerId);
        }
    }

    public void handleEvent(final JSONObject json) {
        String event = json.getString("event");
        if (event.equals("METADATA")) {
            String channel = json.getString("channel");
            if (channel == null) {
                Logger.e("peer channel "+channel+" is null");
                disconnect();
                return;
            }
            // A peer from another channel is dropped at once, before its platform or haves are
            // recorded.
            if (!channel.equals(channelName)) {
                Logger.e("peer channel "+channel+" not matched!");
                disconnect();
                return;
            }

            String remotePlatform = json.getString("platform");
            if (remotePlatform != null) {
                // Only the three known platform names are taken; any other value leaves platform
                // unchanged.
                switch (remotePlatform) {
                    case "ANDROID":
                        platform = "ANDROID";
                        break;
                    case "WEB":
                        platform = "WEB";
                        break;
                    case "IOS":
                        platform = "IOS";
                        break;
                }
            }
            Logger.i(peerId+" platform " + platform);
            JSONArray array = json.getJSONArray("field");
            if (tracker != null) {
                ((TrackerClient) tracker).onPeerMetadata(peerId, array);
            }
        } else if (event.equals("REQUEST")) {
            boolean urgent = json.getBooleanValue("urgent");
            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            // While an upload is running, the request waits in requestQueue until PIECE_ACK;
            // otherwise it is served at once on the shared executor.
            if (pieceSending) { // 上一个包没发送完成
                Logger.d("rcvdReqQueue push %d", sn);
                if (urgent) {
                    requestQueue.addLast(sn);
                } else {
                    requestQueue.addFirst(sn);
                }
            } else {
                ExecutorHolder.getInstance().execute(new PeerRequestTask(this, segId, sn, urgent));
            }
            lastActiveTime = System.currentTimeMillis();
        } else if (event.equals("PIECE_NOT_FOUND")) { // 对端返回PIECE_NOT_FOUND
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onPieceNotFound(peerId, segId, sn);
                    }
                }
            }
            // Only a miss for the segment being waited on fails the loader; awaitingPiece is
            // cleared in either case.
            if (segmentListener != null && segId != null && segId.equals(criticalSegId)) {
                segmentListener.onFailure(segId, false);
                segmentListener = null;
            }
            awaitingPiece = false;
        } else if (event.equals("PIECE")) {  // 收到对端下载的视频片段传来的信息
            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            int level = json.getIntValue("level");
            int expectedSize = json.getIntValue("size");
            // The PIECE header arrives before its binary pieces and sets the piece count, sequence
            // number and size used to check them.
            pendingAttachments = json.getIntValue("attachments");

            synchronized(this) {
                // A fresh list per header drops any leftover pieces; the lock keeps assemblePieces
                // from reading a list while it is swapped.
                pieceBuffers = new CopyOnWriteArrayList<>();
            }
            this.segId = segId;
            this.level = level;
            this.sn = sn;
            this.expectedSize = expectedSize;
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onDataChannelNoop(peerId, segId, sn);
                    }
                }
            }
        } else if (event.equals("PIECE_ACK")) { // 收到对方的包接收成功的回应
            Logger.d("Receive DC_PIECE_ACK");
            pieceSending = false;
            // The remote confirmed our upload, so the next queued request, if any, is started.
            long sn = pollRequest();
            if (sn > 0) {
                ExecutorHolder.getInstance().execute(new SegmentRequestTask(this, sn));
            }

            String segId = json.getString("seg_id");
            long ackedSn = json.getLongValue("sn");
            long size = json.getLongValue("size");
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onSegmentUploaded(peerId, segId, ackedSn, size);
                    }
                }
            }
        } else if (event.equals("HAVE")) {
            long sn = json.getLongValue("sn");
            Logger.d("Receive DC_HAVE " + sn);
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onPeerHasSegment(peerId, sn);
                    }
                }
            }
        } else if (event.equals("LOST")) {
            long sn = json.getLongValue("sn");
            if (listener != null) {
                synchronized(listener) {
                    if (listener != null) {
                        listener.onDcSegmentLost(peerId, sn);
                    }
                }
            }
        } else if (event.equals("CLOSE")) {
            Logger.d("Receive DC_CLOSE");
            // The tracker hears of a CLOSE only while the channel is still connected.
            if (dataChannel.isConnected() && tracker != null) {
                ((TrackerClient) tracker).onPeerClosed(peerId);
            }
        } else if (event.equals("CHOKE")) {
            Logger.i("choke peer " + peerId);
            choked = true;
        } else if (event.equals("UNCHOKE")) {
            Logger.i("unchoke peer " + peerId);
            choked = false;
        } else {
            Logger.w("unknown dc event");
            Logger.d(json);
        }
    }

    public void onSimpleChannelClosed(String msg) {
        Logger.d("simplechannel closed " + msg);
        if (tracker != null) {
            ((TrackerClient) tracker).onPeerClosed(peerId);
        }
    }

    public void updateHaves(JSONArray array) {
        // Replaces the whole set with the list from the remote, so stale entries do not survive.
        haveSet.clear();
        for (int i = 0; i < array.size(); i++) {
            Long sn = array.getLong(i);
            haveSet.add(sn);
        }
    }

    public void requestSegment(String segId, long sn, LoadListener listener, long timeOut) {
        // The listener and critical id are stored before the request goes out, so that handling
        // the reply sees them. The timer then runs PeerTimerTask after timeOut ms unless
        // handleBinaryData cancels it.
        this.segmentListener = listener;
        this.criticalSegId = segId;
        sendSegmentRequest(segId, sn, true);
        timeoutTask = new PeerTimerTask(this);
        timer.schedule(timeoutTask, timeOut);  // 设置超时时间
    }

    public void sendMetadata(HashSet<Long> availableList) {
        List<Object> list = new ArrayList<>(availableList);
        JSONArray jsonArray = new JSONArray(list);
        JSONObject json = new JSONObject();
        json.put("event", "METADATA");
        json.put("field", jsonArray);
        json.put("platform", "ANDROID");
        // The remote's METADATA handler disconnects when this channel name differs from its own.
        json.put("channel", channelName);
        sendJson(json);
    }

    public void sendHave(long sn) {
        Logger.d("sendMsgHave " + sn + " to " + peerId);
        JSONObject json = new JSONObject();
        json.put("event", "HAVE");
        json.put("sn", sn);
        sendJson(json);
    }

    public void sendPieceNotFound(String segId, long sn) {
        Logger.d("sendPieceNotFound " + sn + " to " + peerId);
        JSONObject json = new JSONObject();
        json.put("event", "PIECE_NOT_FOUND");
        json.put("sn", sn);
        // seg_id is left out when it is null, as in replies from pollRequest.
        if (segId != null) {
            json.put("seg_id", segId);
        }
        sendJson(json);
    }

    public void sendRequest(long sn, boolean urgent) {
        // Marks the peer busy before sending, so isReady turns false. The send time is stored for
        // the rate in onPieceData.
        synchronized(this) {
            awaitingPiece = true;
        }
        JSONObject json = new JSONObject();
        json.put("event", "REQUEST");
        json.put("sn", sn);
        json.put("urgent", urgent);
        sendJson(json);
        requestTime = lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Like sendRequest, but it also carries seg_id; it is used by requestSegment.
     */
    private void sendSegmentRequest(String segId, long sn, boolean urgent) {
        synchronized(this) {
            awaitingPiece = true;
        }
        JSONObject json = new JSONObject();
        json.put("event", "REQUEST");
        json.put("sn", sn);
        json.put("seg_id",segId);
        json.put("urgent", urgent);
        sendJson(json);
        requestTime = lastActiveTime = System.currentTimeMillis();
    }

    public void sendSegment(Segment segment) {
        pieceSending = true;
        if (segment == null) return;
        int size = segment.getBuffer().length;
        // The piece count rounds up: 150000 bytes gives 2 full 65536 byte pieces plus one of
        // 18928, so 3.
        int pieceCount = size % packetSize == 0 ? size/packetSize : 1 + size/packetSize; // 分片数
        JSONObject json = new JSONObject();
        json.put("event", "PIECE");
        json.put("attachments", pieceCount);
        json.put("seg_id", segment.getSegId());
        json.put("sn", segment.getSN());
        json.put("level", segment.getLevel());
        json.put("size", size);
        Logger.d("send segment to " + peerId + json + " packetSize" + packetSize);
        boolean isSuccess = sendJson(json);
        // Binary pieces follow only when the header went out, since the receiver sizes its check
        // from that header.
        if (isSuccess) {   // 发送二进制数据
            ByteBuffer buf = ByteBuffer.wrap(segment.getBuffer());
            List<ByteBuffer> list = new ArrayList<>(pieceCount);
            int fullCount = buf.limit() / packetSize;
            int lastPieceSize = buf.limit() % packetSize;

            int start = 0;
            for (int i = 0;i< fullCount;i++) {
                // Each slice shares the segment's array at its own offset; nothing is copied.
                list.add(ByteBuffer.wrap(buf.array(),start, packetSize));
                start += packetSize;
            }
            if (lastPieceSize > 0) {
                list.add(ByteBuffer.wrap(buf.array(), start, lastPieceSize));
            }
            for (int i = 0;i<list.size();i++) {
                ByteBuffer b = list.get(i);
                // Connection state is checked for each piece, so pieces are skipped if the channel
                // drops partway through.
                if (dataChannel != null && dataChannel.isConnected()) {
                    boolean pieceSent = dataChannel.sendBinary(b);
                    if (!pieceSent) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }
    }

    public void setListener(PeerEventListener l) {
        listener = l;
    }
}
