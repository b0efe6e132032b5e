package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies call state changes made on another device of the same user to the local call objects.
 */
public final class OtherDeviceCallEventHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.c().execute(() -> handleCallEvent(packet, client));
    }

    /**
     * Two families are handled: CALL_* for MilatroCall and CALL2_* for MilatroCall2. Other types
     * are ignored.
     */
    public static void handleCallEvent(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            String type = packet.getString("type");
            // A missing "type" makes type null, so equals throws NullPointerException, which is
            // not caught here.
            if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                JSONObject data = packet.getJsonObject("data");
                // optString yields an empty id when the field is absent, so the lookup simply
                // misses. The CALL2 branch uses getString and throws instead.
                String callId = data.optString("callId");
                MilatroCall call = client.F.get(callId);
                // Events for calls this client does not know about are ignored.
                if (call == null) return;
                MilatroCall.MilatroCallListener listener = call.v;
                if (type.equals("CALL_END")) {
                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                    String reason = "This call is ended from another device.";
                    // The state is set before the listener runs, so the listener sees the final
                    // state. Cleanup comes after it.
                    call.q = true;
                    call.t = state;
                    // An end event has no code of its own, so 487 is stored as the call's code.
                    call.g = 487;
                    if (listener != null) {
                        listener.onHandledOnAnotherDevice(call, state, reason);
                    }
                    call.c(true);
                } else {
                    // The code is stored before the branch, so unmatched codes are still recorded
                    // but change no state.
                    int code = data.getInt("code");
                    call.g = code;
                    // 486 is treated as rejected elsewhere. The call is marked and cleaned up like
                    // an end.
                    if (code == 486) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                        String reason = "This call is rejected from another device.";
                        call.q = true;
                        call.t = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.c(true);
                    } else if (code == 200) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                        String reason = "This call is answered from another device.";
                        call.q = true;
                        call.t = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.c(false);
                    } else if (code == 183) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.t = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    } else if (code == 180) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.t = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    }
                }
            } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                JSONObject data = packet.getJsonObject("data");
                // getString throws JSONException when callId is absent, and that is only logged.
                String callId = data.getString("callId");
                MilatroCall2 call = client.G.get(callId);
                if (call == null) return;
                MilatroCall2.MilatroCallListener listener = call.z;
                if (type.equals("CALL2_END")) {
                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                    String reason = "This call is ended from another device.";
                    call.p = true;
                    call.n = state;
                    // Same as the CALL_END path: 487 is stored, then the listener runs, then f()
                    // does the cleanup.
                    call.o = 487;
                    if (listener != null) {
                        listener.onHandledOnAnotherDevice(call, state, reason);
                    }
                    call.f();
                } else {
                    int code = data.getInt("code");
                    call.o = code;
                    // Unlike MilatroCall, answered, rejected and ended all use the same f()
                    // cleanup.
                    if (code == 486) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
                        String reason = "This call is rejected from another device.";
                        call.p = true;
                        call.n = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.f();
                    } else if (code == 200) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
                        String reason = "This call is answered from another device.";
                        call.p = true;
                        call.n = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.f();
                    } else if (code == 183) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.n = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    } else if (code == 180) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.n = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(OtherDeviceCallEventHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
