/*
 * Completes an outgoing call request using the pending call stored under requestId. On success it
 * gives the call its server id, type and room token and passes it to onSuccess. When the call's
 * status is 487 it instead sends a separate end-call request and stops without a callback. Both
 * paths drop the pending call.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoRoomMakeCallHandler extends RequestHandler {

    public static void handleCallStartResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            Integer requestId = packet.getRequiredInt("requestId");
            MilatroCall2 call = client.pendingCalls.get(requestId);
            // No pending call means the reply is ignored and the listener is not called.
            if (call == null) {
                return;
            }
            CallbackListener listener = CallbackRegistry.callbackListeners.get(requestId);
            if (r == 0) {
                String callId = packet.getString("callId");
                // The call was already ended locally; ask the server to end it too
                if (call.getCallStatus() == 487) {
                    int endRequestId;
                    String reason;
                    // The counter is incremented and read under the shared lock, so two threads
                    // doing this together do not read the same value.
                    synchronized (CallbackRegistry.lock) {
                        CallbackRegistry.requestCounter += 1;
                        endRequestId = CallbackRegistry.requestCounter;
                        reason = "Current call is ended";
                    }
                    Packet endCallMessage = new Packet(EventType.VIDEO_ROOM_END_CALL);
                    endCallMessage.put("requestId", endRequestId);
                    endCallMessage.put("callId", callId);
                    endCallMessage.put("reason", reason);
                    PacketSendThread messageSender = client.packetSendThread;
                    // Without a send thread the end request is not sent, yet the pending call is
                    // still removed.
                    if (messageSender != null) {
                        messageSender.enqueue(endCallMessage);
                    }
                    client.pendingCalls.remove(requestId);
                    return;
                } else {
                    // roomId is read only as a required field; its value is not kept.
                    packet.getRequiredString("roomId");
                    String roomToken = packet.getRequiredString("roomToken");
                    call.callId = callId;
                    call.setCallType(CallType.APP_TO_APP_OUTGOING);
                    call.extra = roomToken;
                    if (listener != null) {
                        listener.onSuccess(call);
                    }
                }
            } else {
                if (listener != null) {
                    String message = "";
                    if (packet.jsonData != null) {
                        message = packet.jsonData.optString("message", message);
                    }
                    // The error text defaults to empty when the packet has no JSON data or no
                    // message field.
                    listener.onError(new MilatroError(r, message));
                }
            }
            // Reached on success and failure, but not after a JSONException, which leaves the call
            // pending.
            client.pendingCalls.remove(requestId);
        } catch (JSONException e) {
            Logger.getLogger(VideoRoomMakeCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallStartResponse(packet, client));
    }
}
