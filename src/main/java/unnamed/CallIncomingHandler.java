/*
 * Turns a server notice of an incoming call into a call object and raises the incoming-call event.
 * handle passes the work to the client's executor, where handleIncomingCall parses the body. Only
 * when client.callMap holds no call for the packet's callId does it read the caller details and
 * fill a new call. It then keeps the raw packet in client.incomingCallPackets under that callId
 * and notifies listeners. A JSONException from a required field is logged, and no call is
 * announced.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallIncomingHandler extends RequestHandler {

    public static void handleIncomingCall(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String callId = packet.getString("callId");
            MilatroCall call = client.callMap.get(callId);
            // A callId already in callMap means the call is known, so a repeated notice does
            // nothing.
            if (call == null) {
                boolean peerToPeerCall = false;
                if (packet.jsonData != null) {
                    peerToPeerCall = packet.jsonData.optBoolean("peerToPeerCall", peerToPeerCall);
                }
                String from = packet.getRequiredString("fromNumber");
                String to = packet.getRequiredString("toNumber");
                // Unlike the optional fields around it, fromInternal must be present: with a
                // parsed body but no such key, getBoolean throws and the call only reaches the
                // log.
                boolean fromInternal = packet.getBoolean("fromInternal");
                boolean isVideocall = false;
                if (packet.jsonData != null) {
                    isVideocall = packet.jsonData.optBoolean("video", isVideocall);
                }

                String fromAlias = "";
                if (packet.jsonData != null) {
                    fromAlias = packet.jsonData.optString("fromAlias", fromAlias);
                }
                String toAlias = "";
                if (packet.jsonData != null) {
                    toAlias = packet.jsonData.optString("toAlias", toAlias);
                }
                String customDataFromYourServer = "";
                if (packet.jsonData != null) {
                    customDataFromYourServer = packet.jsonData.optString("customDataFromYourServer", customDataFromYourServer);
                }
                JSONObject encryptPhone = packet.getJsonObject("encryptPhone");
                String encryptFrom = "";
                if (encryptPhone != null) {
                    encryptFrom = encryptPhone.optString("from", "");
                }
                call = new MilatroCall(client, callId, from, to);
                // An internal caller makes an app-to-app call; any other caller counts as a phone
                // calling the app.
                call.setCallType(fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP);
                call.setVideoCall(isVideocall);
                call.fromAlias = fromAlias;
                call.toAlias = toAlias;
                call.outgoing = false;
                call.customDataFromYourServer = customDataFromYourServer;
                call.p2p = peerToPeerCall;
                call.encryptNumber = encryptFrom;
                // The packet is stored before listeners are told, so code reacting to the event
                // can already find it by callId.
                client.incomingCallPackets.put(callId, packet);
                EventManager.notifyIncomingCall(client, call);
            }

        } catch (JSONException ex) {
            Logger.getLogger(CallIncomingHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleIncomingCall(packet, client));
    }
}
