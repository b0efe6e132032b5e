/*
 * Delivers a server call-info packet to the listener of the call it names, on the client's
 * executor rather than on the thread that received the packet. handle queues handleCallInfo, which
 * parses the packet, reads callId and the info object, and passes that object unchanged to
 * onCallInfo of the matching MilatroCall or, failing that, MilatroCall2.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoFromServerHandler extends RequestHandler {
    /**
     * Forwards the server's call info to the listener of the matching call. client.call2Map is looked
     * up only when client.callMap has no entry for the id. An unknown id or a call without a listener drops
     * the packet.
     */
    public static void handleCallInfo(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String callId = packet.getRequiredString("callId");
            JSONObject callInfo = (JSONObject) packet.getValue("info");
            // A null callId skips both map lookups, so the packet is dropped without any callback.
            if (callId != null) {
                MilatroCall call = client.callMap.get(callId);
                if (call != null) {
                    MilatroCall.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        callListener.onCallInfo(call, callInfo);
                    }
                } else {
                    MilatroCall2 call2 = client.call2Map.get(callId);
                    if (call2 != null) {
                        MilatroCall2.MilatroCallListener callListener2 = call2.callListener;
                        if (callListener2 != null) {
                            callListener2.onCallInfo(call2, callInfo);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error while reading the fields is logged at SEVERE, and no listener is
            // called.
            Logger.getLogger(CallInfoFromServerHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                CallInfoFromServerHandler.handleCallInfo(packet, client);
            }
        });
    }
}
