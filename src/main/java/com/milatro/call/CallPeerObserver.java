/*
 * Bridges media-session callbacks to the call's signaling and its listener. Local SDP goes out
 * through MilatroCall.sendSdp, and each local ICE candidate is wrapped in a JSON packet queued on
 * the client's packet send thread. Peer-connection state codes 3 and 6 become CONNECTED and
 * DISCONNECTED media-state events. Every callback reaches the call through the StartCallListener
 * held in callRef, and a new remote stream is stored on the call before the listener is told of
 * it.
 */
package com.milatro.call;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import unnamed.CallStartHandler;
import unnamed.CallbackRegistry;
import unnamed.IceCandidateData;
import unnamed.LocalSdp;
import unnamed.EventType;
import unnamed.Packet;

public final class CallPeerObserver implements CallMediaManager.SessionListener {
    public final StartCallListener callRef;

    public CallPeerObserver(StartCallListener startCallListener) {
        this.callRef = startCallListener;
    }

    @Override
    public final void onLocalSdp(LocalSdp sdp) {
        MilatroCall.sendSdp(this.callRef.call, sdp);
    }

    @Override
    public final void onLocalIceCandidate(IceCandidateData iceCandidate) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdpMid", iceCandidate.sdpMid);
            data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            // The candidate's SDP line travels under the key "candidate", alongside its media id
            // and m-line index.
            data.put("candidate", iceCandidate.sdp);
            Packet msg = new Packet(EventType.CALL_SDP_CANDIDATE);
            msg.put("callId", this.callRef.call.callId);
            synchronized (CallbackRegistry.lock) {
                // The shared counter is bumped under CallbackRegistry.lock so concurrent senders
                // never read or write it at the same time.
                msg.put("requestId", ++CallbackRegistry.requestCounter);
            }
            msg.put("type", "candidate");
            msg.put("data", data);
            this.callRef.call.client.packetSendThread.enqueue(msg);
        } catch (JSONException ex) {
            // On a JSONException nothing is queued; this candidate is only logged, under
            // CallStartHandler's logger.
            Logger.getLogger(CallStartHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public final void onCallState(int state) {
        // 3: peer connection connected
        if(state == 3) {
            // 200 -> 1000: the call moves from starting to started once media is connected
            if(this.callRef.call.callStatus == 200) {
                this.callRef.call.callStatus = 1000;
            }
            MilatroCall.MilatroCallListener listener = this.callRef.call.callListener;
            if(listener != null) {
                listener.onMediaStateChange(this.callRef.call, MilatroCall.MediaState.CONNECTED);
            }
        }

        // 6: peer connection disconnected
        if(state == 6) {
            MilatroCall.MilatroCallListener listener = this.callRef.call.callListener;
            if(listener != null) {
                listener.onMediaStateChange(this.callRef.call, MilatroCall.MediaState.DISCONNECTED);
            }
        }

    }

    @Override
    public final void onAddStream(MediaStream stream) {
        // The stream is stored first so the listener can read it from the call inside
        // onRemoteStream.
        this.callRef.call.remoteStream = stream;
        MilatroCall.MilatroCallListener listener = this.callRef.call.callListener;
        if(listener != null) {
            listener.onRemoteStream(this.callRef.call);
        }

        // Once remote media exists, the call's current mute flag is pushed to the media session.
        this.callRef.call.mediaSession.setMute(this.callRef.call.isMute());
    }
}
