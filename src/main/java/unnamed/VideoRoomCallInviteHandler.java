/*
 * Handles an incoming room-call invitation. A callId not yet in client.call2Map gets a new
 * MilatroCall2 built from the invite's numbers, aliases, video flag, room token and custom data.
 * The call is marked as an incoming app-to-app call and handed to
 * EventManager.notifyIncomingCall2.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoRoomCallInviteHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleIncomingCall(packet, client));
    }

    public static void handleIncomingCall(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String callId = packet.getString("callId");
            MilatroCall2 call = client.call2Map.get(callId);
            // An invite whose callId is already in call2Map is ignored, so nothing is built or
            // announced for it.
            if (call == null) {
                String from = packet.getRequiredString("fromNumber");
                String to = packet.getRequiredString("toNumber");
                // The optional fields are read straight from jsonData with defaults of false or an
                // empty string, and a null jsonData gives those same defaults.
                boolean isVideo = packet.jsonData != null && packet.jsonData.optBoolean("video", false);
                String fromAlias = packet.jsonData != null ? packet.jsonData.optString("fromAlias", "") : "";
                String toAlias = packet.jsonData != null ? packet.jsonData.optString("toAlias", "") : "";
                String customDataFromYourServer = packet.jsonData != null ? packet.jsonData.optString("customDataFromYourServer", "") : "";
                packet.getRequiredString("roomId");
                String roomToken = packet.getRequiredString("roomToken");

                // encryptNumber stays an empty string unless the invite carries an encryptPhone
                // object, whose from field then supplies it.
                JSONObject encryptPhone = packet.getJsonObject("encryptPhone");
                String encryptNumber = "";
                if (encryptPhone != null) {
                    encryptNumber = encryptPhone.optString("from", "");
                }

                call = new MilatroCall2(client, callId, from, to);
                call.setVideoCall(isVideo);
                call.fromAlias = fromAlias;
                call.toAlias = toAlias;
                call.setCallType(CallType.APP_TO_APP_INCOMING);
                // The room token is kept in the call's extra field.
                call.extra = roomToken;
                call.customDataFromServer = customDataFromYourServer;
                call.encryptNumber = encryptNumber;

                EventManager.notifyIncomingCall2(client, call);
            }
        } catch (JSONException ex) {
            Logger.getLogger(VideoRoomCallInviteHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
