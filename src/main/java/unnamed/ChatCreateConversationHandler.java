/*
 * Handles the reply to a create-conversation request. handleCreateConversation runs on the
 * client's executor and treats r of 0 or 2 as success, fetching the new conversation by its
 * convId. CreateConversationListener then hands the conversation to the caller's callback and
 * broadcasts an INSERT change. Any other r fails the callback directly.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handler dành cho kết quả tạo conversation mới.
 */
public final class ChatCreateConversationHandler extends RequestHandler
{
    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        milatroClient.getExecutor().execute(
                new Runnable()
                {
                    public void run()
                    {
                        handleCreateConversation(packet, milatroClient);
                    }
                });
    }
    
    public final void handleCreateConversation(final Packet packet,
                                               final MilatroClient milatroClient)
    {
        packet.parseData();
        try
        {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener callbackListener = CallbackRegistry.callbackListeners.get(requestId);
            // Both 0 and 2 take the fetch path, and r goes to CreateConversationListener, which
            // reuses it as the error code if the fetch fails.
            if (r == 0 || r == 2)
            {
                String id = packet.getString("convId");
                CreateConversationListener listener = new CreateConversationListener(milatroClient, r, callbackListener);
                milatroClient.getConversationFromServer(id, listener);
            }
            else if (callbackListener != null)
            {
                // With no callback registered, a failed reply produces no event at all.
                callbackListener.onError(new MilatroError(r, "Failed to create a conversation"));
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(ChatCreateConversationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
