/*
 * Handles the server's reply to starting a MilatroCall. On success it copies the returned call
 * data, starts a status check every 180000 ms, and registers the call in callMap. It then builds a
 * CallMediaManager with the returned ICE servers, sets up its connection, and notifies the
 * listeners. On error the caller's listener and then the call listener receive the error.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Timer;

import unnamed.CallStatusCheckTask;

public final class StartCallListener extends CallbackListener<MilatroCall> {

    public final StatusListener listener;

    public final MilatroCall call;

    public StartCallListener(final MilatroCall call, StatusListener listener) {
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
    public void onSuccess(MilatroCall call2) {
        // These fields must be copied before callMap and CallMediaManager use callId and iceServers
        // below.
        call.p2p = call2.isP2P();
        call.state = call2.getState();
        call.callId = call2.getCallId();
        call.callType = call2.getCallType();
        call.customDataFromYourServer = call2.getCustomDataFromYourServer();
        call.iceServers = call2.iceServers;

        if (call.timeoutTimer == null) {
            call.timeoutTimer = new Timer();
            call.timeoutTimer.schedule(new CallStatusCheckTask(call), 180000, 180000);
        }

        call.client.callMap.put(call.callId, call);

        call.mediaSession = new CallMediaManager(call, call.iceServers, new CallPeerObserver(this));

        // A capture listener set on the call before the reply arrives is handed to the new media
        // session here, before the connection is set up.
        if (call.captureListener != null) {
            call.mediaSession.captureSessionListener = call.captureListener;
        }

        call.mediaSession.setupConnection(true);

        // APP_TO_PHONE calls get no CALLING notice here. Other types receive CALLING with code 100
        // and text Trying, and the caller's listener hears success only after that.
        if (call.callListener != null && call.callType != CallType.APP_TO_PHONE) {
            call.callListener.onSignalingStateChange(call,
                                                     MilatroCall.SignalingState.CALLING,
                                                     "Calling",
                                                     100,
                                                     "Trying");
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }
}
