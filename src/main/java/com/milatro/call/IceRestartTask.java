/*
 * Watches a call for stalled incoming media and restarts ICE when the stall persists. Each timer
 * run requests stats asynchronously, and onStats compares callBytesReceived with the previous
 * total kept in call.timestamp. Consecutive stalled checks are counted in call.counter, but only
 * while the client is connected and the call is not on hold. On the ninth stall in a row the
 * counter resets, offer constraints are built if absent, IceRestart is added, and a fresh offer is
 * created.
 */
package com.milatro.call;

import java.util.TimerTask;

import org.webrtc.MediaConstraints;

import unnamed.LocalSdpObserver;
import unnamed.MediaConstraintsUtil;

public final class IceRestartTask extends TimerTask {
    public final MilatroCall call;

    public IceRestartTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public final void run() {
        this.call.getStats(this::onStats);
    }

    public final void onStats(MilatroCall.MilatroCallStats stats) {
        long received = stats.callBytesReceived;
        // Despite its name, timestamp holds the last bytes-received total; 5000 followed by 5000
        // gives delta 0, a stall.
        long delta = received - this.call.timestamp;
        this.call.timestamp = received;
        if(delta <= 0L && this.call.client.isConnected() && !this.call.onHold) {
            ++this.call.counter;
            // restart ICE after more than 8 consecutive checks without received data
            if(this.call.counter > 8) {
                this.call.counter = 0;
                CallMediaManager mediaManager = this.call.mediaSession;
                if(mediaManager != null) {
                    // Constraints are built once: audio is always requested, and video only for
                    // video calls.
                    if(mediaManager.constraints == null) {
                        mediaManager.constraints = new MediaConstraints();
                        MediaConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", mediaManager.constraints.mandatory);
                        if(mediaManager.milatroCall.isVideoCall()) {
                            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", mediaManager.constraints.mandatory);
                        } else {
                            MediaConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", mediaManager.constraints.mandatory);
                        }
                    }

                    MediaConstraintsUtil.addConstraint("IceRestart", "true", mediaManager.constraints.mandatory);
                    // Both flags are cleared so the answer to this restart offer is handled as
                    // new.
                    mediaManager.milatroCall.pendingAnswer = false;
                    mediaManager.milatroCall.remoteDescSet = false;
                    LocalSdpObserver observer = new LocalSdpObserver(true, mediaManager.milatroCall);
                    mediaManager.peerConnection.createOffer(observer, mediaManager.constraints);
                }
            }
        } else {
            // Received data, a lost client connection or hold resets the count, so only an
            // unbroken run of stalls triggers a restart.
            this.call.counter = 0;
        }

    }
}
