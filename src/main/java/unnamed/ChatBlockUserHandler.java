/*
 * Completes the status listener of a block-user request when its reply arrives. handle queues
 * handleResult on the client's executor, which reads r and requestId, looks up the listener in
 * CallbackRegistry, and calls onSuccess for r = 0 or onError otherwise.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handler dành cho kết quả chặn người dùng.
 */
public final class ChatBlockUserHandler extends RequestHandler
{
    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
            new Runnable()
            {
                public void run()
                {
                    handleResult(packet);
                }
            });
    }

    public static void handleResult(final Packet packet)
    {
        packet.parseData();
        try
        {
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
            else if (statusListener != null)
            {
                // The error keeps the server's code with a fixed text, so r = 4 gives
                // MilatroError(4, "Fail to block"); with no registered listener the reply is
                // dropped.
                statusListener.onError(new MilatroError(r, "Fail to block"));
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(ChatBlockUserHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
