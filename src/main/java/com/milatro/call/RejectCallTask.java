/*
 * Rejects a MilatroCall by sending call state 486 with the given reason under a fresh request id
 * and registering a RejectCallAckListener for the reply. It then cleans up the call at once,
 * without waiting for that reply.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.RequestSender;
import unnamed.CallbackRegistry;

public final class RejectCallTask implements Runnable {

    public final StatusListener listener;

    public final String reason;

    public final MilatroCall call;

    public RejectCallTask(final MilatroCall call,
                          final StatusListener listener,
                          final String reason) {
        this.call = call;
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public void run() {
        int id;
        // The id is taken under the shared lock so concurrent requests get distinct ids.
        synchronized (CallbackRegistry.lock) {
            id = ++CallbackRegistry.requestCounter;
            call.requestId = id;
        }
        CallbackRegistry.statusListeners.put(id, new RejectCallAckListener(this));
        RequestSender.sendCallState(call.client, call.requestId, call.callId, 486, reason);
        call.cleanup(true);
    }
}
