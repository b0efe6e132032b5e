/*
 * Copies the server's call id, call type and extra data onto the local MilatroCall2 and sets up
 * its media. It starts a check every 180000 ms (three minutes), with the first check after the
 * same delay, and indexes the call by id in the client's call2Map. The caller's listener then
 * hears success before the call listener sees CALLING. On error both receive the error, the call
 * listener with its code and message.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideo;

import java.util.Timer;

import unnamed.CheckCallExistTask;

/**
 * Handles the server reply to starting a MilatroCall2.
 */
public final class StartCall2Listener extends CallbackListener<MilatroCall2> {

    public final StatusListener listener;

    public final MilatroCall2 call;

    public StartCall2Listener(final MilatroCall2 call, final StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);

        if (listener != null) {
            listener.onError(error);
        }

        if (call.callListener != null) {
            call.callListener.onError(call, error.getCode(), error.getMessage());
        }
    }

    @Override
    public void onSuccess(MilatroCall2 call2) {
        call.callId = call2.getCallId();
        call.callType = call2.getCallType();
        call.extra = call2.extra;

        MilatroVideo.setupCallMedia(call.client, call);

        // The timer is created only when none exists, so a repeated success does not start a
        // second check.
        if (call.keepAliveTimer == null) {
            call.keepAliveTimer = new Timer();
            call.keepAliveTimer.schedule(new CheckCallExistTask(this.call), 180000, 180000);
        }

        call.client.call2Map.put(call.callId, call);

        if (listener != null) {
            listener.onSuccess();
        }

        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call,
                                                     MilatroCall2.SignalingState.CALLING,
                                                     "Calling", -1, "");
        }
    }
}
