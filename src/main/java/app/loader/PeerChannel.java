/*
 * Wraps one WebRTC peer connection and its single data channel to a remote peer. The initiator
 * creates the data channel and an offer. The other side receives the channel in onDataChannel and
 * answers through handleSignal. Local SDP and ICE candidates go out as JSON through the listener's
 * reportEvent, and remote ones come back in through handleSignal. Received messages are split into
 * binary piece data and JSON events, gated by the volatile connected flag. ICE CONNECTED or data
 * channel OPEN set that flag; ICE DISCONNECTED or FAILED, close() and dispose() clear it, and the
 * last two run their teardown on a shared executor.
 */
package app.loader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.util.CommonUtils;
import app.net.ExecutorHolder;

public class PeerChannel implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

    /**
     * Used only when the config supplies no WebRTC configuration; each URL becomes one ICE server
     * entry.
     */
    private static final String[] defaultServers = {
            "stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp",
            "stun:stun.galvilor.com",
    };

    private List<PeerConnection.IceServer> iceServers;
    /**
     * Package-visible and volatile so the teardown tasks, running on executor threads, see it and
     * null it; it is also null if creation returned null.
     */
    volatile PeerConnection peerConnection;
    volatile private boolean connected;
    private String channelId;
    /**
     * Declared as Peer, but every callback casts it to DataChannelPeer, so it must be of that
     * type.
     */
    private Peer listener;
    /**
     * Created here by the initiator or handed over in onDataChannel on the answering side; the
     * teardown tasks null it.
     */
    volatile DataChannel dataChannel;
    /**
     * Empty constraints, shared by createOffer and createAnswer.
     */
    private MediaConstraints constraints = new MediaConstraints();

    public PeerChannel(String toPeerId, boolean isInitiator, P2pConfig config, Peer listener){

        // The remote peer id doubles as the data channel label and as the id reported in open,
        // closed and failed events.
        this.channelId = toPeerId;

        PeerConnection.RTCConfiguration rtcConfig;
        if (config.getWebRTCConfig() != null) {
            rtcConfig = config.getWebRTCConfig();
        } else {
            iceServers = new ArrayList<>();
            for (String url : defaultServers) {
                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }

        PeerConnectionFactory factory = PeerConnectionFactoryHolder.peekInstance().getFactory();
        // If this returns null, the initiator branch below is skipped and no offer is made.
        peerConnection = factory.createPeerConnection(rtcConfig, this);
        this.listener = listener;

        if (isInitiator && peerConnection != null){
            Logger.i(this.channelId + " create offer");
            DataChannel.Init dataChannelInit = new DataChannel.Init();
            // Not pre-negotiated: the channel is announced in the SDP, so the remote side receives
            // it through onDataChannel. Delivery is ordered, with up to 30 retransmissions per
            // message.
            dataChannelInit.negotiated = false;
            dataChannelInit.ordered = true;
            dataChannelInit.maxRetransmits = 30;
            dataChannel = peerConnection.createDataChannel(this.channelId,dataChannelInit);
            // The observer is registered before the offer so that the later OPEN state change
            // reaches onStateChange.
            dataChannel.registerObserver(this);
            // The result arrives in onCreateSuccess, which reports and applies the offer.
            peerConnection.createOffer(this, constraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onSetSuccess() {

    }

    /**
     * Runs both for the initiator's offer and for the answer created in handleSignal. The
     * description is reported as type and sdp, type being the canonical form such as offer or
     * answer, before it is set locally. With no listener, nothing is sent and the local
     * description is never set.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.d("create sdp success",sessionDescription.description);
        String description = sessionDescription.description;
        try {
            JSONObject message = new JSONObject();
            message.put("type", sessionDescription.type.canonicalForm());
            message.put("sdp", description);
            if (listener != null) {
                ((DataChannelPeer)listener).reportEvent(message);
            } else {
                Logger.e("listener is null");
                return;
            }
            peerConnection.setLocalDescription(this ,sessionDescription);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:",e.getMessage());
        }
    }

    @Override
    public void onSetFailure(String s) {

    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {

    }

    /**
     * Answering side: WebRTC hands over the channel the initiator opened, and registering the
     * observer routes its state changes and messages here.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject candidate = new JSONObject();
            // The message carries no type key; handleSignal on the receiving end treats a missing
            // or blank type as a candidate.
            JSONObject message = new JSONObject();
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("candidate", iceCandidate.sdp);
            message.put("candidate", candidate);

            if (listener != null) {
                ((DataChannelPeer) listener).reportEvent(message);
            } else {
                Logger.e("listener is null");
                return;
            }
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:",e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceState) {
        Logger.d(CommonUtils.newStringBuilder("onIceConnectionChange : ").append(iceState.name()).toString());
        if (iceState == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            Logger.d(channelId+ " IceConnectionState.DISCONNECTED");
        } else if (iceState == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            Logger.d(channelId +" IceConnectionState.FAILED");
            // Failure is reported whether or not the channel ever connected.
            if (listener != null) {
                ((DataChannelPeer)listener).onSimpleChannelFailed(channelId);
            }

        } else if (iceState == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (iceState == PeerConnection.IceConnectionState.CLOSED) {
            Logger.d(channelId+" IceConnectionState.CLOSED");
            // Closed is reported only while the flag is still set. close(), dispose(),
            // DISCONNECTED and FAILED all clear it first, so a CLOSED state after any of them
            // reports nothing.
            if (connected) {
                if (listener != null) {
                    ((DataChannelPeer)listener).onSimpleChannelClosed(channelId);
                }
            }
        }
    }
    // no use
    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    //handle baseBuffer to know if it's a text message or binary message
    @Override
    public void onMessage(DataChannel.Buffer channelBuffer) {
        // Messages that arrive before the channel is marked connected, or after close or dispose,
        // are dropped.
        if (!connected) return;
        ByteBuffer baseBuffer = channelBuffer.data;
        // Copies the remaining bytes out of the WebRTC buffer into an array the listener can keep.
        byte[] buffer = new byte[baseBuffer.remaining()];
        baseBuffer.get(buffer);
        // The sender sets the binary flag: sendBinary sets it and sendJson clears it, which is how
        // piece data and JSON events are told apart here.
        if (channelBuffer.binary){
            //binary message
            if (listener!= null){
                ((DataChannelPeer)listener).onPieceData(ByteBuffer.wrap(buffer));
            }
        }else {
            // text message
            JSONObject message;
            try {
                // Text that is not JSON is logged and dropped, and a null parse result is not
                // forwarded.
                message = JSON.parseObject(new String(buffer));
            } catch (JSONException e) {
                Logger.w("datachannel message is not json");
                return;
            }
            if (listener!= null && message != null){
                ((DataChannelPeer)listener).handleEvent(message);
            }
        }
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    @Override
    public void onStateChange() {
        // Reads the current field, so once teardown has nulled it, later state changes are
        // ignored.
        if (dataChannel == null)
            return;
        Logger.d(CommonUtils.newStringBuilder("onDataChannel onStateChange:").append(dataChannel.state()).toString());
        switch (dataChannel.state())
        {
            case OPEN:
                {
                    // OPEN marks the channel connected even if ICE has not yet reported CONNECTED;
                    // the other states are only logged or ignored.
                    connected = true;
                    if (listener != null) {
                        ((DataChannelPeer)listener).onSimpleChannelOpened(channelId);
                    }
                    Logger.i(CommonUtils.newStringBuilder("DataChannel 通道打开 ").append(channelId).toString());
                }
                break;
            case CONNECTING:
                break;
            case CLOSING:
                break;
            case CLOSED:
                Logger.i(CommonUtils.newStringBuilder("DataChannel 关闭 ").append(channelId).toString());
                break;
        }
    }

    public void dispose() {
        Logger.d(CommonUtils.newStringBuilder("dispose simplechannel ").append(channelId).toString());
        // The flag is cleared at once, before the executor runs the teardown, so messages arriving
        // in between are dropped.
        connected = false;
        ExecutorHolder.getInstance().execute(new ChannelDisposeTask(this));
    }

    public void close() {
        // Same as dispose() except for the log line and the task type; both tasks release the same
        // objects.
        connected = false;
        Logger.i(CommonUtils.newStringBuilder("close simplechannel ").append(channelId).toString());
        ExecutorHolder.getInstance().execute(new ChannelCloseTask(this));
    }

    public boolean sendJson(JSONObject message) {
        // Sent as a text frame (binary flag false), so the receiver parses it as JSON in
        // onMessage.
        ByteBuffer baseBuffer = ByteBuffer.wrap(message.toJSONString().getBytes());
        DataChannel.Buffer buffer = new DataChannel.Buffer(baseBuffer,false);
        boolean sendSuccess;
        // Returns false without sending when no data channel exists yet or it has been torn down;
        // otherwise it returns the result of DataChannel.send.
        if (dataChannel == null) {
            Logger.e( "sendJsonMessage err: dataChannel is null");
            return false;
        }
        sendSuccess = dataChannel.send(buffer);
        if (!sendSuccess) {
            Logger.e( "sendJsonMessage err");
        }

        return sendSuccess;
    }

    public boolean sendBinary(ByteBuffer buffer) {
        // Sent as a binary frame, which the remote side delivers to its listener's onPieceData.
        DataChannel.Buffer buf = new DataChannel.Buffer(buffer,true);
        boolean sendSuccess;
        if (dataChannel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        sendSuccess = dataChannel.send(buf);
        if (!sendSuccess) {
            Logger.e( "sendJsonMessage err");
        }
        return sendSuccess;
    }

    public void handleSignal(JSONObject data) {
        // handle sdp here
        String type = data.getString("type");
        // Candidates produced by onIceCandidate carry no type, so a missing or blank type means
        // candidate.
        if (type == null || "".equals(type.trim()))
            type = "candidate";
        // Any other type matches no case and has no effect.
        switch (type) {
            case "offer":
                //receive offer sdp
                try {
                    String sdp = data.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),sdp);
                    // The remote offer is applied first, then an answer is created; its SDP goes
                    // out through onCreateSuccess.
                    peerConnection.setRemoteDescription(this,sessionDescription);
                    peerConnection.createAnswer(this, constraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:",e.getMessage());
                }
                break;
            case "answer":
                //receive answer sdp
                try {
                    String remoteSdp = data.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),remoteSdp);
                    // Completes the initiator's exchange; nothing further is created.
                    peerConnection.setRemoteDescription(this, sessionDescription);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:",e.getMessage());
                }
                break;
            case "candidate":
                try {
                    JSONObject candidateObject = data.getJSONObject("candidate");
                    String candidateSdp = candidateObject.getString("candidate");
                    int sdpMLineIndex = candidateObject.getIntValue("sdpMLineIndex");
                    String sdpMid = candidateObject.getString("sdpMid");
                    // Candidates that arrive before the remote description is set are logged and
                    // dropped, not queued.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp);
                        peerConnection.addIceCandidate(iceCandidate);
                    } else {
                        Logger.e("addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:",e.getMessage());
                }
                break;
        }
    }

}
