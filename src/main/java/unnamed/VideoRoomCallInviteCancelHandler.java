package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoRoomCallInviteCancelHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallEnd(packet, client));
    }

    /**
     * Ends an incoming room call whose invite was cancelled. Unknown call ids are ignored.
     */
    public static void handleCallEnd(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            // Read only so that a packet without roomId throws and is logged; the value is unused.
            packet.getRequiredString("roomId");
            String callId = packet.getString("callId");
            endCall(client, callId, MilatroCall2.EndCallCause.NORMAL.getValue());
        } catch (JSONException ex) {
            Logger.getLogger(VideoRoomCallInviteCancelHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Ends the room call with the given id, telling its listener the cause. Unknown call ids are
     * ignored.
     */
    public static void endCall(MilatroClient client, String callId, String cause) {
        MilatroCall2 call = client.call2Map.get(callId);
        if (call != null) {
            // State is set before the listener runs, so the callback already sees the call as
            // ended. scheduleCleanup() runs after it.
            call.callStatus = 487;
            call.signalingState = MilatroCall2.SignalingState.ENDED;
            MilatroCall2.MilatroCallListener listener = call.callListener;
            if (listener != null) {
                listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, cause, -1, "");
            }
            call.scheduleCleanup();
        }
    }
}
