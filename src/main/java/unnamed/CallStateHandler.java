package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.IceRestartTask;
import com.milatro.call.MilatroCall;
import com.milatro.call.StatsLogTask;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress of an outgoing MilatroCall as the callee (or the phone network) reports it: 100 calling,
 * 180/183 ringing, 200 answered, 486/603 busy, any other code from 400 up ended. On 200 the
 * answering device is recorded, its queued answer is applied and the periodic tasks start.
 */
public final class CallStateHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallState(packet, client));
    }

    public static void handleCallState(Packet packet, MilatroClient client) {
        packet.parseData();
        String callId = packet.getString("callId");
        int code = packet.getInt("code");
        String reason = packet.getString("reason");
        String deviceId = packet.getString("deviceId");
        MilatroCall call = client.callMap.get(callId);
        // Unknown calls are ignored; cleanup has removed the ended ones.
        if (call == null) {
            return;
        }
        MilatroCall.SignalingState state;
        String stateReason;
        if (code == 100) {
            state = MilatroCall.SignalingState.CALLING;
            stateReason = "Calling";
        } else if (code == 180 || code == 183) {
            state = MilatroCall.SignalingState.RINGING;
            stateReason = "Ringing";
        } else if (code == 200) {
            state = MilatroCall.SignalingState.ANSWERED;
            stateReason = "Starting";
        } else if (code == 486 || code == 603) {
            state = MilatroCall.SignalingState.BUSY;
            stateReason = "Busy";
        } else if (code >= 400) {
            state = MilatroCall.SignalingState.ENDED;
            stateReason = "Ended";
        } else {
            // Codes below 400 other than these, such as 181 or 302, change nothing and reach no
            // listener.
            return;
        }
        call.state = state;
        // 486 and 603 are kept as they are; other end codes become 487, so hangup sends nothing
        // more.
        call.callStatus = code >= 400 && code != 486 && code != 603 ? 487 : code;
        if (code == 200) {
            // Only the answering device's signalling is applied from now on.
            call.keySuffix = deviceId;
            // Keyed by call and device, so only the answering device's queued SDP is taken; others
            // stay in the map.
            QueuedEvent sdpEvent = client.pendingSdps.remove(callId + deviceId);
            // Without a media session the queued SDP is lost, since it was already removed.
            if (sdpEvent != null && call.mediaSession != null) {
                try {
                    call.mediaSession.setRemoteDescription(call, new JSONObject(sdpEvent.data));
                } catch (JSONException ex) {
                    Logger.getLogger(CallStateHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The IceRestartTask runs every second from now, only for calls that are not p2p.
            if (!call.p2p) {
                call.mediaTimer = new Timer();
                call.mediaTask = new IceRestartTask(call);
                call.mediaTimer.schedule(call.mediaTask, 0L, 1000L);
            }
            // statsArray must exist before the stats task appends to it.
            call.statsArray = new JSONArray();
            call.statsTimer = new Timer();
            call.statsTask = new StatsLogTask(call);
            call.statsTimer.schedule(call.statsTask, 0L, 3000L);
        }
        // The listener hears the new state before cleanup, so it can still read the call.
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, state, stateReason, code, reason);
        }
        if (code >= 400) {
            // Every code from 400 ends the call, BUSY included.
            call.cleanup(true);
        }
    }
}
