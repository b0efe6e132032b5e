/*
 * Receives the result of publishing a call's local track. On success it starts a Timer that runs
 * CallStatsTask at once and then every second, marks the call as not released and, for video
 * calls, tells the listener that the local stream is ready. On failure it reports the error, hangs
 * up, signals ENDED with cause NORMAL and removes the call from client.call2Map.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.Timer;

import unnamed.CallStatsTask;

public final class PublishListener extends StatusListener {
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener callListener;
    public final MilatroClient client;

    public PublishListener(MilatroCall2 call, MilatroCall2.MilatroCallListener listener, MilatroClient client) {
        this.call = call;
        this.callListener = listener;
        this.client = client;
    }

    @Override
    public final void onSuccess() {
        // The null check keeps a single timer per call even if a publish succeeds again.
        if (call.timeoutTimer == null) {
            Timer timer = new Timer();
            call.timeoutTimer = timer;
            timer.schedule(new CallStatsTask(call), 0L, 1000L);
        }

        call.released = false;
        if (callListener != null && call.isVideoCall()) {
            callListener.onLocalStream(call);
        }
    }

    @Override
    public final void onError(MilatroError error) {
        // Same order as a room error: report, hang up, signal ENDED with NORMAL, then remove from
        // call2Map.
        if (callListener != null) {
            callListener.onError(call, -1, "Can not publish the local video track");
        }

        call.hangup("Publish track error: " + error.getMessage(), null);

        if (callListener != null) {
            callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }

        client.call2Map.remove(call.getCallId());
    }
}
