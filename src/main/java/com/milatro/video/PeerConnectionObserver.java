/*
 * Relays WebRTC peer connection events for one video track to the server and to the track's
 * listener. Each ICE connection state change and each locally gathered ICE candidate becomes a
 * packet stamped with a fresh request id from the counter shared through CallbackRegistry.lock,
 * then goes to the client's packet send thread. ICE connected and disconnected states also reach
 * the track listener as media state changes. An added remote stream is stored on the track before
 * the listener hears that media is available. The remaining callbacks send nothing.
 */
package com.milatro.video;

import com.milatro.MilatroClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.CallbackRegistry;
import unnamed.EventType;
import unnamed.Packet;
import unnamed.PacketSendThread;
import unnamed.RequestSender;

public final class PeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Every packet field and listener call reads from this track when the callback fires, so its
     * id, session id, room, client and listener at that moment decide what is sent and who is
     * told.
     */
    public final MilatroVideoTrack track;

    public PeerConnectionObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        signalingState.toString();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        iceConnectionState.toString();

        int requestId;
        // Incrementing under CallbackRegistry.lock makes the read and the increment one step, so
        // two callbacks running at once get distinct request ids.
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        // Report the media state of this track to the server
        Packet packet = new Packet(EventType.VIDEO_ROOM_MEDIA_STATE);
        packet.put("requestId", requestId);
        packet.put("serverTrackId", track.getId());
        // Any ICE state not matched below falls to the default branch and is sent as this empty
        // string.
        String state = "";
        // Maps the WebRTC enum to RTCIceConnectionState names, e.g. CONNECTED is sent as
        // "RTCIceConnectionStateConnected".
        switch (iceConnectionState) {
            case NEW:
                state = "RTCIceConnectionStateNew";
                break;
            case CHECKING:
                state = "RTCIceConnectionStateChecking";
                break;
            case CONNECTED:
                state = "RTCIceConnectionStateConnected";
                break;
            case COMPLETED:
                state = "RTCIceConnectionStateCompleted";
                break;
            case FAILED:
                state = "RTCIceConnectionStateFailed";
                break;
            case DISCONNECTED:
                state = "RTCIceConnectionStateDisconnected";
                break;
            case CLOSED:
                state = "RTCIceConnectionStateClosed";
                break;
            default:
                break;
        }
        packet.put("state", state);
        packet.put("serverPcId", track.sessionId);
        packet.put("localId", track.getLocalId());
        packet.put("roomId", track.getRoomId());
        packet.put("isLocal", track.isLocal());
        MilatroClient client = track.client;
        PacketSendThread sendThread;
        // With no client or no send thread the packet is dropped, but the listener below is still
        // notified.
        if (client != null && (sendThread = client.packetSendThread) != null) {
            sendThread.enqueue(packet);
        }

        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            // Only CONNECTED and DISCONNECTED reach the listener; COMPLETED, FAILED, CLOSED and
            // the rest are reported to the server only.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        iceGatheringState.toString();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each candidate is sent as a VIDEO_ENDPOINT_CANDIDATE packet whose data object holds
        // sdpMid, sdpMLineIndex and the candidate line.
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;
        int requestId;
        synchronized (CallbackRegistry.lock) {
            requestId = ++CallbackRegistry.requestCounter;
        }
        // The track must have a non-null client here, since its packetSendThread is read without a
        // check.
        MilatroClient client = track.client;
        Packet packet = new Packet(EventType.VIDEO_ENDPOINT_CANDIDATE);
        packet.put("requestId", requestId);
        packet.put("serverTrackId", track.getId());
        packet.put("serverPcId", track.sessionId);
        packet.put("roomId", track.getRoomId());
        packet.put("isLocal", track.isLocal());
        JSONObject data = new JSONObject();
        // If a put fails, the error is logged and the packet is still sent with whatever fields
        // were added.
        try {
            data.put("sdpMid", sdpMid);
            data.put("sdpMLineIndex", sdpMLineIndex);
            data.put("candidate", sdp);
        } catch (JSONException e) {
            Logger.getLogger(RequestSender.class.getName()).log(Level.SEVERE, null, e);
        }
        packet.put("data", data);
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) {
            sendThread.enqueue(packet);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Stored before the listener runs, so onMediaAvailable can read track.remoteStream.
        track.remoteStream = mediaStream;
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }


    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
