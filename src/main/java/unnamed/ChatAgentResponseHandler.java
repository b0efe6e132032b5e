/*
 * Processes the server's reply to a request that accepts or rejects a chat as an agent. handle
 * queues handleResponse on the client's executor. handleResponse parses the packet, finds the
 * callback and status listeners registered under the reply's requestId in CallbackRegistry, and
 * settles them. When the matching listener is absent, a successful reply is reported instead as a
 * chat request handled on another device, provided chatRequestMap knows its convId.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handler dành cho phản hồi về việc đồng ý tham gia chat hoặc từ chối
 */
public final class ChatAgentResponseHandler extends RequestHandler
{
    @Override
    public final void handle(final Packet packet, final MilatroClient milatroClient)
    {
        // Parsing and all listener calls happen inside the queued task, so this method reads no
        // fields itself.
        milatroClient.getExecutor().execute(
                new Runnable()
                {
                    public void run()
                    {
                        handleResponse(packet, milatroClient);
                    }
                });
    }

    public final void handleResponse(final Packet packet, final MilatroClient milatroClient)
    {
        packet.parseData();
        try
        {
            // A JSONException from any read ends in the catch below with only a log entry, and no
            // listener is called.
            int requestId = packet.getRequiredInt("requestId");
            int r = packet.getRequiredInt("r");
            boolean answer = packet.getBoolean("answer");
            CallbackListener callbackListener = CallbackRegistry.callbackListeners.get(requestId);
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0)
            {
                String convId = packet.getString("convId");
                // An accept needs the conversation, so the callback gets it fetched from the
                // server; a reject only completes the status listener.
                if (answer)
                {
                    if (callbackListener != null)
                    {
                        milatroClient.getConversationFromServer(convId, new ConversationCallbackAdapter(callbackListener));
                    }
                    else
                    {
                        // With no callback registered, the accept is reported through EventManager
                        // with state ACCEPTED, the same way the reject path below uses REJECTED; a
                        // convId not in chatRequestMap is ignored.
                        ChatRequest chatRequest = milatroClient.chatRequestMap.get(convId);
                        if (chatRequest != null)
                        {
                            EventManager.notifyRequestHandledOnAnotherDevice(milatroClient, chatRequest, ChatRequest.State.ACCEPTED);
                        }
                    }
                }
                else
                {
                    if (statusListener != null)
                    {
                        statusListener.onSuccess();
                    }
                    else
                    {
                        ChatRequest chatRequest = milatroClient.chatRequestMap.get(convId);
                        if (chatRequest != null)
                        {
                            EventManager.notifyRequestHandledOnAnotherDevice(milatroClient, chatRequest, ChatRequest.State.REJECTED);
                        }
                    }
                }
            }
            else
            {
                // Any nonzero r fails both listeners with r and the reply's "message" text, or ""
                // when there is no JSON body or no such field; r = 5 with message "busy" gives
                // MilatroError(5, "busy") to each.
                if (callbackListener != null)
                {
                    callbackListener.onError(new MilatroError(r, packet.jsonData != null ? packet.jsonData.optString("message", "") : ""));
                }
                if (statusListener != null)
                {
                    statusListener.onError(new MilatroError(r, packet.jsonData != null ? packet.jsonData.optString("message", "") : ""));
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.getLogger(ChatAgentResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
