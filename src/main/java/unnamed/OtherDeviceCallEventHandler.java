/*
 * Applies call events reported as happening on another device to the matching local call. Work
 * runs on the client's executor: handleCallEvent picks the call map by the type prefix, finds the
 * call by callId, stores the status code, and for recognised codes sets the signalling state and
 * calls the listener's onHandledOnAnotherDevice. Answered, rejected and ended calls are then
 * released. Both families run the same sequence, differing in the map, the field names and the
 * cleanup method.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtherDeviceCallEventHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> handleCallEvent(packet, client));
    }

    /**
     * Two families are handled: CALL_* for MilatroCall and CALL2_* for MilatroCall2. Other types
     * are ignored.
     */
    public static void handleCallEvent(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            String type = packet.getString("type");
            // A missing "type" reads as "", so no branch matches and the packet is ignored.
            if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                JSONObject data = packet.getJsonObject("data");
                // optString yields an empty string for a missing callId, so the lookup below
                // misses and the event is ignored, whereas the CALL2 branch throws and logs
                // instead.
                String callId = data.optString("callId");
                MilatroCall call = client.callMap.get(callId);
                // Events for calls this client does not hold in callMap are dropped silently.
                if (call == null) return;
                MilatroCall.MilatroCallListener listener = call.callListener;
                // For CALL_END the status is fixed at 487, whatever code the data carries.
                if (type.equals("CALL_END")) {
                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                    String reason = "This call is ended from another device.";
                    call.answeredOnOtherDevice = true;
                    // State is set before the listener runs, so the callback sees ENDED on the
                    // call; cleanup comes last.
                    call.state = state;
                    call.callStatus = 487;
                    if (listener != null) {
                        listener.onHandledOnAnotherDevice(call, state, reason);
                    }
                    call.cleanup(true);
                } else {
                    // getInt throws JSONException when code is absent, which ends handling in the
                    // catch block with the call untouched.
                    int code = data.getInt("code");
                    // The code is stored before the branches, so an unrecognised code still
                    // updates callStatus but changes no state and raises no callback; for example,
                    // 404 only sets callStatus.
                    call.callStatus = code;
                    if (code == 486) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                        String reason = "This call is rejected from another device.";
                        // Rejected and answered outcomes mark the call answeredOnOtherDevice; the
                        // two ringing codes below do not.
                        call.answeredOnOtherDevice = true;
                        call.state = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.cleanup(true);
                    } else if (code == 200) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                        String reason = "This call is answered from another device.";
                        call.answeredOnOtherDevice = true;
                        call.state = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        // Answered calls get cleanup(false), while ended and rejected calls get
                        // cleanup(true).
                        call.cleanup(false);
                    } else if (code == 183) {
                        // 183 and 180 both map to RINGING with the same reason, leave
                        // answeredOnOtherDevice alone and skip cleanup.
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.state = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    } else if (code == 180) {
                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.state = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    }
                }
            } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                JSONObject data = packet.getJsonObject("data");
                // getString throws JSONException for a missing callId, so a CALL2 event without
                // one is logged as severe.
                String callId = data.getString("callId");
                MilatroCall2 call = client.call2Map.get(callId);
                // The same lookup rule as the first branch, against call2Map.
                if (call == null) return;
                MilatroCall2.MilatroCallListener listener = call.callListener;
                if (type.equals("CALL2_END")) {
                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                    String reason = "This call is ended from another device.";
                    call.handledElsewhere = true;
                    call.signalingState = state;
                    // Same as the CALL_END path: 487 is stored, then the listener runs, then
                    // scheduleCleanup does the cleanup.
                    call.callStatus = 487;
                    if (listener != null) {
                        listener.onHandledOnAnotherDevice(call, state, reason);
                    }
                    call.scheduleCleanup();
                } else {
                    int code = data.getInt("code");
                    call.callStatus = code;
                    // Unlike MilatroCall, answered, rejected and ended all use the same
                    // scheduleCleanup.
                    if (code == 486) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
                        String reason = "This call is rejected from another device.";
                        // handledElsewhere fills the role answeredOnOtherDevice has for
                        // MilatroCall and is set only for rejected, answered and ended outcomes.
                        call.handledElsewhere = true;
                        call.signalingState = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.scheduleCleanup();
                    } else if (code == 200) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
                        String reason = "This call is answered from another device.";
                        call.handledElsewhere = true;
                        call.signalingState = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                        call.scheduleCleanup();
                    } else if (code == 183) {
                        // Ringing codes set only the signalling state and notify; no flag is set
                        // and no cleanup is scheduled.
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.signalingState = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    } else if (code == 180) {
                        MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                        String reason = "This call is ringing from another device.";
                        call.signalingState = state;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call, state, reason);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // Any JSONException from parsing or field access is logged at SEVERE with no message,
            // and the call keeps whatever fields were set before it.
            Logger.getLogger(OtherDeviceCallEventHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
