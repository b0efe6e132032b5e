/*
 * Handles the reply to a request that enables or disables audio or video in a video room.
 * handleAudioVideoToggle runs on the client's executor, looks up the status listener registered
 * under requestId and completes it from r.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoRoomEnableDisableAudioVideoHandler extends RequestHandler
{

    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
            new Runnable()
            {
                public void run()
                {
                    handleAudioVideoToggle(packet, milatroClient);
                }
        });
    }

    public static void handleAudioVideoToggle(final Packet packet, final MilatroClient milatroClient)
    {
        packet.parseData();
        try
        {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0)
            {
                final String roomId = packet.getString("roomId");
                MilatroRoom room = milatroClient.roomMap.get(roomId);
                // Success is reported only while the room is still in roomMap; if the room has
                // left, a successful reply settles nothing, neither with success nor with an
                // error.
                if (room != null)
                {
                    if (statusListener != null)
                    {
                        statusListener.onSuccess();
                    }
                }
            }
            else if (statusListener != null)
            {
                // The error text comes from the reply's "msg" field, not "message", and falls back
                // to the fixed text when that field or the whole JSON body is absent.
                statusListener.onError(new MilatroError(r, packet.jsonData != null ? packet.jsonData.optString("msg", "Failed to send audio/video state of video track") : "Failed to send audio/video state of video track"));
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(VideoRoomEnableDisableAudioVideoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
