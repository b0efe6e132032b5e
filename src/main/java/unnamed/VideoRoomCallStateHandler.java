/*
 * handle queues handleResult on the client's executor. handleResult reads the required r and
 * requestId, finds the status listener registered for that request, and calls onSuccess when r is
 * 0 and onError otherwise.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the video room's reply to a request that reports a call's state.
 */
public final class VideoRoomCallStateHandler extends RequestHandler
{

    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
                new Runnable()
                {
                    public void run()
                    {
                        VideoRoomCallStateHandler.handleResult(packet);
                    }
                });
    }

    public static void handleResult(final Packet packet)
    {
        packet.parseData();
        try
        {
            // r is read first, so a reply without r fails before requestId is read; this code then
            // leaves the listener unsettled and only logs the JSONException.
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0)
            {
                if (statusListener != null)
                {
                    statusListener.onSuccess();
                }
            }
            else
            {
                if (statusListener != null)
                {
                    // Every nonzero r gets the same text, so r = 7 becomes MilatroError(7,
                    // "Error") and callers can tell failures apart only by code.
                    statusListener.onError(new MilatroError(r, "Error"));
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(VideoRoomCallStateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
