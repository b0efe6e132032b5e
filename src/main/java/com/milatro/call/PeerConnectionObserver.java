/*
 * Receives WebRTC peer-connection events for a MilatroCall and passes on the ones it uses: ICE
 * connection state, new local ICE candidates and added remote streams. These go to the listener of
 * the call's current CallMediaManager. Each of those callbacks is moved onto the client's
 * executor, and the dispatch methods read call.mediaSession only when they run, so an event
 * arriving after the session or its listener is gone is dropped. The remaining observer callbacks
 * do nothing.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.IceCandidateData;

public final class PeerConnectionObserver implements PeerConnection.Observer {

    public final MilatroCall call;

    public PeerConnectionObserver(final MilatroCall call) {
        this.call = call;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        iceConnectionState.toString();
        final MilatroClient client = call.client;
        client.getExecutor().execute(() -> dispatchIceState(iceConnectionState, client));
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        iceGatheringState.toString();
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        String sdp = iceCandidate.sdp;
        call.client.getExecutor().execute(() -> dispatchCandidate(iceCandidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        call.client.getExecutor().execute(() -> dispatchStream(mediaStream));
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

    /**
     * Forwards a remote stream to the session listener. Nothing happens if the call has no media
     * session or the session has no listener.
     */
    public void dispatchStream(MediaStream mediaStream) {
        final CallMediaManager session = call.mediaSession;
        if (session != null && session.sessionListener != null) {
            session.sessionListener.onAddStream(mediaStream);
        }
    }

    /**
     * Copies the WebRTC candidate's media id, m-line index and SDP into an IceCandidateData for
     * the session listener, under the same null checks as dispatchStream.
     */
    public void dispatchCandidate(IceCandidate iceCandidate) {
        final CallMediaManager session = call.mediaSession;
        if (session != null && session.sessionListener != null) {
            session.sessionListener.onLocalIceCandidate(
                    new IceCandidateData(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex,
                                      iceCandidate.sdp));
        }
    }

    /**
     * Maps the WebRTC state to an integer for onCallState: CHECKING 2, CONNECTED 3, COMPLETED 4,
     * FAILED 5, DISCONNECTED 6, CLOSED 7, and 1 for any other state such as NEW.
     */
    public void dispatchIceState(PeerConnection.IceConnectionState iceConnectionState,
                                 MilatroClient client) {
        final CallMediaManager session = call.mediaSession;
        if (session != null && session.sessionListener != null) {
            int state = 1;
            if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                state = 2;
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                state = 3;
            } else if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                state = 4;
            } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                state = 5;
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                state = 6;
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                state = 7;
            }
            // On CONNECTED, the session is marked ICE-connected and the pending-candidate queue
            // stored under the call id plus keySuffix is emptied before the listener hears state
            // 3. A missing queue is ignored.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                session.iceConnected = true;
                String callIdTag = call.getCallId() + call.keySuffix;
                LinkedBlockingQueue<?> queue = client.pendingCandidates.get(callIdTag);
                if (queue != null) {
                    queue.clear();
                }
            }
            session.sessionListener.onCallState(state);
        }
    }
}
