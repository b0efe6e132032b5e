/*
 * Decides which stop message, if any, reaches the server and registers an EndCallAckListener for
 * the reply. It reports ENDED to the call listener before sending. The status, state and cleanup
 * at the end run whether or not anything was sent.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.EventType;
import unnamed.PacketHelper;
import unnamed.Packet;
import unnamed.PacketSendThread;
import unnamed.CallbackRegistry;
import unnamed.RequestSender;

/**
 * Ends a MilatroCall, notifying the server when needed, then always cleans up locally.
 */
public final class EndCallTask implements Runnable {

    public final StatusListener listener;

    public final String reason;

    public final MilatroCall call;

    public EndCallTask(final MilatroCall call,
                       final StatusListener listener,
                       final String reason) {
        this.call = call;
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Skipped when the server never assigned an id or another device answered the call.
        if (call.callId != null && !call.answeredOnOtherDevice) {
            // Statuses 486, 603 and 487 send nothing. Because 487 is the value this task writes
            // below, a second run on the same call also sends nothing.
            if (call.callStatus != 486 && call.callStatus != 603 && call.callStatus != 487) {
                // Gửi yêu cầu cho server hủy cuộc gọi
                int id;
                // Ids come from a shared counter read under its lock, so each request gets a
                // distinct one, which is also stored on the call.
                synchronized (CallbackRegistry.lock) {
                    id = ++CallbackRegistry.requestCounter;
                    call.requestId = id;
                }
                CallbackRegistry.statusListeners.put(id, new EndCallAckListener(this));
                if (call.callListener != null) {
                    call.callListener.onSignalingStateChange(call,
                                                             MilatroCall.SignalingState.ENDED,
                                                             "Ended", -1, "");
                }

                // Outgoing calls and calls in status 1000 or 200 are stopped with a CALL_STOP
                // packet carrying the request id, call id and reason. For example, an incoming
                // call in any other status takes the else branch and sends call state 486 instead.
                if (call.outgoing || call.callStatus == 1000 || call.callStatus == 200) {
                    Packet packet = new Packet(EventType.CALL_STOP);
                    PacketHelper.putRequestFields(call.requestId, packet, "requestId", "callId", call.callId);
                    packet.put("reason", reason);
                    PacketSendThread sender = call.client.packetSendThread;
                    if (sender != null) {
                        sender.enqueue(packet);
                    }
                } else {
                    RequestSender.sendCallState(call.client,
                                           call.requestId,
                                           call.callId,
                                           486,
                                           reason);
                }

            }
        }

        call.callStatus = 487;
        call.state = MilatroCall.SignalingState.ENDED;
        call.cleanup(true);
    }
}
