/*
 * Settles an outgoing call request once the server answers it. The reply's requestId finds both
 * the pending call in client.outgoingCallRequests and a CallbackListener in CallbackRegistry. On r
 * of 0 the call is filled with its server callId, call type, peer-to-peer flag, custom data and
 * ICE servers, then handed to the listener. If the call already shows status 487, a CALL_STOP
 * packet is queued instead and the listener is not called. A nonzero r becomes an error with a
 * message chosen by code. Once the call is found, its pending entry is removed on each path that
 * finishes without an exception.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallStartHandler extends RequestHandler {

    public static void handleCallStart(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            String customDataFromYourServer = "";
            if (packet.jsonData != null) {
                customDataFromYourServer = packet.jsonData.optString("customDataFromYourServer", customDataFromYourServer);
            }
            MilatroCall call = client.outgoingCallRequests.get(requestId);
            // A reply whose requestId has no pending call is dropped before any listener lookup.
            if (call == null) {
                return;
            }
            CallbackListener listener = CallbackRegistry.callbackListeners.get(requestId);
            if (r == 0) {
                // getString yields an empty string rather than throwing when callId is missing.
                String callId = packet.getString("callId");
                if (call.getCallStatus() == 487) {
                    // The call was already ended locally, so ask the server to stop it
                    int stopRequestId;
                    String reason;
                    synchronized (CallbackRegistry.lock) {
                        // The shared counter is bumped under CallbackRegistry.lock, so concurrent
                        // requests never draw the same id.
                        stopRequestId = ++CallbackRegistry.requestCounter;
                        reason = "Current call is ended";
                    }

                    Packet stopPacket = new Packet(EventType.CALL_STOP);
                    stopPacket.put("requestId", stopRequestId);
                    stopPacket.put("callId", callId);
                    stopPacket.put("reason", reason);

                    // With no send thread the stop packet is not sent, but the pending entry is
                    // still removed below.
                    PacketSendThread sendThread = client.packetSendThread;
                    if (sendThread != null) {
                        sendThread.enqueue(stopPacket);
                    }
                    // Returns before the removal at the end, so the entry is removed here.
                    client.outgoingCallRequests.remove(requestId);
                    return;
                } else {

                    boolean p2p = false;
                    if (packet.jsonData != null) {
                        p2p = packet.jsonData.optBoolean("peerToPeerCall", p2p);
                    }

                    // A missing toType reads as an empty string, which does not match "external",
                    // so the call is then typed app-to-app outgoing.
                    boolean toExternal = packet.getString("toType").equalsIgnoreCase("external");

                    JSONArray iceServersArray = packet.getJsonArray("iceServers");
                    LinkedList<IceServer> iceServers = new LinkedList<>();
                    // Each ice server entry must carry urls; username and credential may be
                    // absent (a STUN server) and are then empty.
                    if (!MediaUtils.isEmpty(iceServersArray)) {
                        // Each array entry becomes one IceServer, kept in array order.
                        for (int i = 0; i < iceServersArray.length(); i++) {
                            JSONObject iceServer = iceServersArray.getJSONObject(i);
                            iceServers.add(new IceServer(iceServer.getString("urls"), iceServer.optString("username"), iceServer.optString("credential")));
                        }
                    }
                    // All fields are set before onSuccess, so the listener receives a fully
                    // populated call.
                    call.p2p = p2p;
                    call.state = MilatroCall.SignalingState.CALLING;
                    call.callId = callId;
                    call.setCallType(toExternal ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
                    call.customDataFromYourServer = customDataFromYourServer;
                    call.iceServers = iceServers;
                    if (listener != null) {
                        listener.onSuccess(call);
                    }
                }
            } else {
                // Codes 1 to 11 get their own message; any other nonzero r, such as 12, keeps this
                // generic text.
                String message = "Can not make a call.";
                switch (r) {
                    case 1:
                        message = "answer_url is empty.";
                        break;
                    case 2:
                        message = "answer_url SCCO format is incorrect.";
                        break;
                    case 3:
                        message = "To type is not internal or external.";
                        break;
                    case 4:
                        message = "From number not found.";
                        break;
                    case 5:
                        message = "From number is not your account's answer.";
                        break;
                    case 6:
                        message = "Sip trunk not found.";
                        break;
                    case 7:
                        message = "Sip trunk is not linked to your account.";
                        break;
                    case 8:
                        message = "Your balance is not enough to make a call.";
                        break;
                    case 9:
                        message = "Can not connect to charging server.";
                        break;
                    case 10:
                        message = "Pricing table is not configured.";
                        break;
                    case 11:
                        message = "This call is blocked.";
                        break;
                }
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
            // Removal comes after the listener has run, so the call is still in the map while
            // callbacks execute.
            client.outgoingCallRequests.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(CallStartHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleCallStart(packet, client));
    }

}
