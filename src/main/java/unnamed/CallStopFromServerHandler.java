/*
 * Handles a hangup pushed by the server. The work moves onto the client's executor, the call is
 * found by callId in client.callMap, and its state, status and listener are updated before
 * cleanup.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;

public final class CallStopFromServerHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Parsing and the listener callback run on the executor, not on the thread that delivered
        // the packet.
        client.getExecutor().execute(() -> handleCallHangup(packet, client));
    }

    /**
     * A hangup from the server marks the call ended, notifies its listener, then calls cleanup(true). An
     * unknown callId does nothing.
     */
    public static void handleCallHangup(Packet packet, MilatroClient client) {
        packet.parseData();
        String callId = packet.getString("callId");
        MilatroCall call = client.callMap.get(callId);
        if (call != null) {
            call.state = MilatroCall.SignalingState.ENDED;
            call.callStatus = 487;
            MilatroCall.MilatroCallListener listener = call.callListener;
            if (listener != null) {
                // Only app-to-phone calls get "Bye" as the last argument; every other call type
                // gets an empty string.
                if (call.getCallType() == CallType.APP_TO_PHONE) {
                    listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                } else {
                    listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                }
            }
            call.cleanup(true);
        }
    }
}
