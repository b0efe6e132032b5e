package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an incoming call from the server notice and announces it once per callId.
 */
public final class CallIncomingHandler extends RequestHandler {

    public static void handleIncomingCall(Packet data, MilatroClient client) {
        data.parseData();
        try {
            String callId = data.getString("callId");
            MilatroCall call = client.callMap.get(callId);
            // A repeated notice for a known callId is ignored, so the call is created and
            // announced only once.
            if (call == null) {
                boolean peerToPeerCall = false;
                if (data.jsonData != null) {
                    peerToPeerCall = data.jsonData.optBoolean("peerToPeerCall", peerToPeerCall);
                }
                String from = data.getRequiredString("fromNumber");
                String to = data.getRequiredString("toNumber");
                // A missing fromInternal throws when a body exists, aborting the notice; with no
                // body it reads false.
                boolean fromInternal = data.getBoolean("fromInternal");
                boolean isVideocall = false;
                if (data.jsonData != null) {
                    isVideocall = data.jsonData.optBoolean("video", isVideocall);
                }

                String fromAlias = "";
                if (data.jsonData != null) {
                    fromAlias = data.jsonData.optString("fromAlias", fromAlias);
                }
                String toAlias = "";
                if (data.jsonData != null) {
                    toAlias = data.jsonData.optString("toAlias", toAlias);
                }
                String customDataFromYourServer = "";
                if (data.jsonData != null) {
                    customDataFromYourServer = data.jsonData.optString("customDataFromYourServer", customDataFromYourServer);
                }
                JSONObject encryptPhone = data.getJsonObject("encryptPhone");
                String encryptFrom = "";
                // Without an encryptPhone object the encrypted caller stays empty.
                if (encryptPhone != null) {
                    encryptFrom = encryptPhone.optString("from", "");
                }
                call = new MilatroCall(client, callId, from, to);
                call.setCallType(fromInternal ? CallType.APP_TO_APP_INCOMING : CallType.PHONE_TO_APP);
                call.setVideoCall(isVideocall);
                call.fromAlias = fromAlias;
                call.toAlias = toAlias;
                call.outgoing = false;
                call.customDataFromYourServer = customDataFromYourServer;
                call.p2p = peerToPeerCall;
                call.encryptNumber = encryptFrom;
                // The raw packet is kept by callId, stored before the event is raised so listeners
                // can reach it.
                client.incomingCallPackets.put(callId, data);
                EventManager.notifyIncomingCall(client, call);
            }

        } catch (JSONException ex) {
            Logger.getLogger(CallIncomingHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void handle(Packet data, MilatroClient client) {
        client.getExecutor().execute(() -> handleIncomingCall(data, client));
    }
}
