/*
 * Parses a chat-request list reply on the client's executor and reports to the CallbackListener
 * registered under the packet's requestId. There are three outcomes. If r is 0 and the array has
 * entries, the listener gets onSuccess with the whole list. If r is 0 and the array is empty, it
 * gets error -3. If r is nonzero, it gets an error carrying r.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a chat-request list reply: builds ChatRequest objects, stores each in client.chatRequestMap by
 * conversation id, and gives the list to the listener.
 */
public final class ChatRequestListHandler extends RequestHandler {

    /**
     * The listener is fetched with get only, so its CallbackRegistry entry is left in place after
     * this reply is handled.
     */
    @SuppressWarnings("unchecked")
    public static void processChatRequests(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener<List<ChatRequest>> listener = CallbackRegistry.callbackListeners.get(requestId);
            List<ChatRequest> chatRequests = new ArrayList<>();
            // Only r == 0 counts as success. Any other value becomes the error code passed to the
            // listener.
            if (r == 0) {
                JSONArray requestsJson = packet.getJsonArray("chatRequests");
                // An empty chatRequests array becomes error -3 rather than a success with an empty
                // list.
                if (!MediaUtils.isEmpty(requestsJson)) {
                    for (int i = 0; i < requestsJson.length(); i++) {
                        JSONObject requestJson = requestsJson.getJSONObject(i);
                        // org.json optString yields "" for missing keys, so these fields are empty
                        // strings, never null.
                        String convId = requestJson.optString("convId");
                        String customerId = requestJson.optString("customerId");
                        String type = requestJson.optString("type");
                        String customerName = requestJson.optString("customerName");
                        ChannelType channelType = ChannelType.getType(packet.getInt("channelType"));
                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.convId = convId;
                        chatRequest.customerId = customerId;
                        chatRequest.userId = client.getUserId();
                        chatRequest.name = customerName;
                        chatRequest.channelType = channelType;
                        // Because optString never returns null, equals here cannot throw. Types
                        // other than "transfer" leave requestType at ChatRequest's default.
                        if (type.equals("transfer")) {
                            chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                        }
                        chatRequests.add(chatRequest);
                        // An entry with a repeated convId replaces the earlier one in client.chatRequestMap,
                        // but both stay in the returned list.
                        client.chatRequestMap.put(convId, chatRequest);
                    }
                    // onSuccess fires once, after the loop, with every parsed entry in array
                    // order.
                    if (listener != null) {
                        listener.onSuccess(chatRequests);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No chat request found."));
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load chat request"));
                }
            }
        } catch (JSONException ex) {
            // A JSONException is only logged. This path does not call the listener.
            Logger.getLogger(ChatRequestListHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Returns at once. Parsing, map writes and the callback all happen on the executor thread.
        client.getExecutor().execute(() -> processChatRequests(packet, client));
    }

}
