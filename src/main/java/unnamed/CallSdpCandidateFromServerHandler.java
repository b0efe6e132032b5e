/*
 * Routes a remote SDP or ICE candidate from the server to the matching MilatroCall, on the
 * client's executor. handleCallSignaling reads callId, type, data and an optional sender deviceId,
 * and may first switch an audio call to video. It then applies the signal to call.mediaSession,
 * buffers it with client.bufferSignaling, or drops it. The choice depends on call type, direction,
 * the status codes 200 and 1000, the connected flag and the pendingAnswer and remoteDescSet flags.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSdpCandidateFromServerHandler extends RequestHandler {
    /**
     * Applies an SDP or candidate to the call through call.mediaSession, or holds it through
     * client.bufferSignaling under the call id plus the device id. Calls missing from
     * client.callMap, or answered on another device, are ignored.
     */
    public static void handleCallSignaling(Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            String callId = packet.getString("callId");
            // deviceId stays empty when the packet has no JSON data or no deviceId field, so the
            // buffer key is then the call id alone.
            String deviceId = "";
            JSONObject data = packet.jsonData;
            if (data != null) {
                deviceId = data.optString("deviceId", deviceId);
            }
            MilatroCall call = client.callMap.get(callId);
            if (call != null && !call.answeredOnOtherDevice) {
                String type = packet.getString("type");
                String signalData = packet.getString("data");
                QueuedEvent signal = new QueuedEvent(type, signalData);
                // The sender's device id is recorded only for an incoming call.
                if (!call.outgoing) {
                    call.keySuffix = deviceId;
                }
                // An SDP whose BUNDLE group contains video turns an audio call into a video call
                boolean upgradedToVideo = false;
                // The video check runs only at status 1000, only on a call that is not yet video,
                // and only when the type is exactly "sdp".
                if (call.getCallStatus() == 1000 && (!call.isVideoCall() && type.equals("sdp"))) {
                    // A signal whose data has no "sdp" string throws JSONException here, and the
                    // whole packet is logged and dropped.
                    String[] lines = new JSONObject(signalData).getString("sdp").split("\r\n");
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        if (line != null && line.contains("a=group:BUNDLE")) {
                            if (line.contains("video")) {
                                upgradedToVideo = true;
                                call.setVideoCall(true);
                            }
                            // Only the first BUNDLE line is examined; for example "a=group:BUNDLE
                            // audio video" marks the call as video, while a BUNDLE line without
                            // "video" stops the scan and leaves the call as audio.
                            break;
                        }
                    }
                }
                // For example, callId "c1" from deviceId "d2" gives the key "c1d2", so buffered
                // signals from different devices of one call are kept apart.
                String signalKey = callId + deviceId;
                int callStatus = call.getCallStatus();
                JSONObject signalJson = new JSONObject(signal.data);
                if (signal.type.equalsIgnoreCase("sdp")) {
                    // This branch runs before any type or direction check, so an SDP that upgrades
                    // a call is always applied and never buffered. The two flags are cleared and
                    // media is reconfigured before the new description is set.
                    if (upgradedToVideo) {
                        call.pendingAnswer = false;
                        call.remoteDescSet = false;
                        call.mediaSession.reconfigureMedia(false, false);
                        call.mediaSession.setRemoteDescription(call, signalJson);
                        return;
                    }
                    // An APP_TO_PHONE call applies every SDP, whatever its status.
                    if (call.getCallType() == CallType.APP_TO_PHONE) {
                        call.mediaSession.setRemoteDescription(call, signalJson);
                        return;
                    }
                    if (call.getCallType() == CallType.PHONE_TO_APP) {
                        // A PHONE_TO_APP SDP at any status other than 200 or 1000 is buffered; at
                        // 200 or 1000 it is applied.
                        if (callStatus != 200 && callStatus != 1000) {
                            client.bufferSignaling(signalKey, signal);
                            return;
                        }
                        call.mediaSession.setRemoteDescription(call, signalJson);
                        return;
                    }
                    // For an outgoing call, an SDP is applied only at status 200 or 1000, and only
                    // from the device recorded in keySuffix.
                    if (call.outgoing) {
                        if (callStatus == 200 || callStatus == 1000) {
                            String callDeviceId = call.keySuffix;
                            if (callDeviceId != null && callDeviceId.equals(deviceId)) {
                                call.mediaSession.setRemoteDescription(call, signalJson);
                                return;
                            }
                        }
                        client.bufferSignaling(signalKey, signal);
                        return;
                    }
                    // An incoming call applies the SDP only once connected; until then the SDP is
                    // buffered under the device key.
                    if (call.connected) {
                        call.mediaSession.setRemoteDescription(call, signalJson);
                        return;
                    }
                    client.bufferSignaling(signalKey, signal);
                    return;
                }
                // Candidates at status 1000 are dropped. At status 200 they need both flags;
                // otherwise they are held.
                if (callStatus != 1000) {
                    // For example, a candidate at status 200 with pendingAnswer true but
                    // remoteDescSet false is buffered, not added.
                    if (callStatus == 200 && (call.pendingAnswer && call.remoteDescSet)) {
                        call.mediaSession.addIceCandidate(signalJson);
                        return;
                    }
                    client.bufferSignaling(signalKey, signal);
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(CallSdpCandidateFromServerHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Signaling for all calls goes through the client's executor, not the receiving thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                CallSdpCandidateFromServerHandler.handleCallSignaling(packet, client);
            }
        });
    }
}
