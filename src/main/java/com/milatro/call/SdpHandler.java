/*
 * Reacts to a successfully applied local or remote description by moving to the client's executor.
 * There it updates the call's readiness flags, reports local SDP, applies ICE candidates queued
 * for the call and, after a remote offer, requests an answer. Create results and failures do
 * nothing. Queued candidates are applied only once both a local and a remote description have
 * succeeded, and only while the call status is 200 or 1000; whichever side succeeds second does
 * the draining.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.LocalSdp;
import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintsUtil;
import unnamed.QueuedEvent;

public final class SdpHandler implements SdpObserver {

    public final boolean isLocal;
    public final boolean sendAnswer;
    public final MilatroCall milatroCall;

    /**
     * local decides which readiness flag a success sets; sendAnswer is only acted on for remote
     * descriptions.
     */
    public SdpHandler(boolean local, boolean sendAnswer, MilatroCall milatroCall) {
        this.isLocal = local;
        this.sendAnswer = sendAnswer;
        this.milatroCall = milatroCall;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    /**
     * The work is queued on the client's executor, the same one CallMediaManager uses.
     */
    @Override
    public void onSetSuccess() {
        MilatroClient client = this.milatroCall.client;
        client.getExecutor().execute(() -> flushQueuedCandidates(client));
    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {

    }

    /**
     * Does nothing when the call has no media session.
     */
    public void flushQueuedCandidates(MilatroClient client) {
        CallMediaManager mediaSession = milatroCall.mediaSession;
        if (mediaSession != null) {
            if (isLocal) {
                // The description comes from mediaSession.sessionDescription, not from a callback
                // argument, so it must be assigned before this runs; an ANSWER is reported as 3, a
                // PRANSWER as 2 and anything else as 1.
                SessionDescription sessionDescription = mediaSession.sessionDescription;
                if (mediaSession.sessionListener != null) {
                    int type = 1;
                    if (sessionDescription.type == SessionDescription.Type.PRANSWER) {
                        type = 2;
                    } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                        type = 3;
                    }
                    mediaSession.sessionListener.onLocalSdp(new LocalSdp(type, sessionDescription.description));
                }

                // The local branch sets remoteDescSet and the remote branch sets pendingAnswer;
                // each branch drains the queue only if the other flag is already set.
                milatroCall.remoteDescSet = true;

                if (milatroCall.pendingAnswer && (milatroCall.getCallStatus() == 200 || milatroCall.getCallStatus() == 1000)) {
                    String callId = milatroCall.getCallId();
                    // Candidates are queued under the call id plus keySuffix. Each polled event's
                    // data is parsed as JSON and applied, a malformed entry is logged and skipped,
                    // and the loop runs until the queue is empty.
                    String uniqueKey = callId + milatroCall.keySuffix;
                    LinkedBlockingQueue<QueuedEvent> queue = client.pendingCandidates.get(uniqueKey);
                    if (queue != null) {
                        while (!queue.isEmpty()) {
                            QueuedEvent event = queue.poll();
                            if (event != null) {
                                try {
                                    JSONObject candidate = new JSONObject(event.data);
                                    mediaSession.addIceCandidate(candidate);
                                } catch (JSONException ex) {
                                    Logger.getLogger(SdpHandler.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }
                }
            } else {
                milatroCall.pendingAnswer = true;
                if (milatroCall.remoteDescSet && (milatroCall.getCallStatus() == 200 || milatroCall.getCallStatus() == 1000)) {
                    String callId = milatroCall.getCallId();
                    String uniqueKey = callId + milatroCall.keySuffix;
                    LinkedBlockingQueue<QueuedEvent> queue = client.pendingCandidates.get(uniqueKey);
                    if (queue != null) {
                        while (!queue.isEmpty()) {
                            QueuedEvent event = queue.poll();
                            if (event != null) {
                                try {
                                    JSONObject candidate = new JSONObject(event.data);
                                    mediaSession.addIceCandidate(candidate);
                                } catch (JSONException ex) {
                                    Logger.getLogger(SdpHandler.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }
                }
            }
            // A remote offer leads to an answer whose video reception follows isVideoCall; its
            // LocalSdpObserver receives isLocal, which is false here.
            if (!isLocal && sendAnswer) {
                MediaConstraints mediaConstraints = new MediaConstraints();
                MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", mediaConstraints.mandatory);
                if (milatroCall.isVideoCall()) {
                    MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", mediaConstraints.mandatory);
                } else {
                    MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", mediaConstraints.mandatory);
                }
                mediaSession.createAnswer(new LocalSdpObserver(isLocal, milatroCall), mediaConstraints);
            }
        }
    }
}
