/*
 * Dispatches a custom message that the server pushes from another user. A message of type
 * "capture-request" asks this client for a snapshot of its local video in a given call. Every
 * other message, including one with no type, goes to EventManager.notifyCustomMessage with its
 * sender. handle queues handleCustomMessage on the client's executor, which does the parsing and
 * routing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.common.event.EventManager;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageFromServerHandler extends RequestHandler
{
    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
                new Runnable()
                {
                    public void run()
                    {
                        CustomMessageFromServerHandler.handleCustomMessage(packet, milatroClient);
                    }
                });
    }

    public static void handleCustomMessage(final Packet packet, final MilatroClient milatroClient)
    {
        packet.parseData();
        try
        {
            String from = packet.getRequiredString("fromUser");
            JSONObject message = (JSONObject) packet.getValue("message");
            // A packet without a message object is dropped silently.
            if (message == null)
            {
                return;
            }
            String type = message.optString("type");
            // optString returns "" for a missing type, so untyped messages take the notify branch.
            if (!MediaUtils.isEmpty(type) && type.equals("capture-request"))
            {
                String callId = message.optString("call_id");
                final String requestId = message.optString("requestId");
                // A capture request is never forwarded as a custom message; it is dropped if
                // call_id is empty, the call is unknown, video is disabled or there is no local
                // track.
                if (!MediaUtils.isEmpty(callId))
                {
                    final MilatroCall2 call = milatroClient.call2Map.get(callId);
                    if (call != null)
                    {
                        if (call.videoEnabled)
                        {
                            MilatroVideoTrack localVideoTrack = call.localTrack;
                            if (localVideoTrack != null)
                            {
                                // The snapshot's result goes to CaptureResultListener together
                                // with the call, the requestId and the sender.
                                localVideoTrack.snapshotLocal(new CaptureResultListener(call, requestId, from));
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
            else
            {
                EventManager.notifyCustomMessage(milatroClient, from, message);
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(CustomMessageFromServerHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
