/*
 * Handles the server's reply to an end-conversation request on the client's executor. The status
 * listener registered under the packet's requestId is told of success, or of the error code r. On
 * success (r == 0), the stored conversation is marked ended on the database executor, and an ended
 * event names who ended it: the endedby user, or the current user when endedby is empty. A missing
 * required field raises a JSONException, which is logged and stops processing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatStatus;
import com.milatro.messaging.Conversation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class EndConversationHandler extends RequestHandler {

    @Override
    public void handle(final Packet packet, final MilatroClient client) {
        // The parsing and database work run on the client's executor rather than on the calling
        // thread.
        client.getExecutor().execute(() -> handleEndConversation(packet, client));
    }

    public static void handleEndConversation(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            final int r = packet.getRequiredInt("r");
            final int requestId = packet.getRequiredInt("requestId");
            // The listener may be absent. On success the conversation is still marked ended even
            // when there is no listener.
            final StatusListener listener = CallbackRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                final String conversationId = packet.getRequiredString("convId");
                final String endedby = packet.getString("endedby");
                final ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                // Read on the database executor, so a conversation fetched just before (an
                // accepted chat) has been stored.
                client.getDatabaseExecutor().execute(() -> {
                    final Conversation conv = db.getConversation(conversationId, client.getUserId());
                    if (conv != null) {
                        // A conversation that is already ended gets no write and no second ended
                        // event, so a repeated end packet adds nothing.
                        if (conv.isEnded()) {
                            return;
                        }

                        conv.ended = true;
                        conv.chatStatus = ChatStatus.ENDED;
                        // The write is queued as a separate database-executor task, so the ended
                        // event below can fire before the row is updated.
                        client.getDatabaseExecutor().execute(() -> db.updateConversation(conv));
                        EventManager.notifyConversationEnded(client, conv, MediaUtils.isEmpty(endedby) ? db.getUser(client.getUserId()) : db.getUser(endedby));
                    }
                });
            } else if (listener != null) {
                // The message falls back to empty when the packet has no JSON data or no message
                // field.
                String msg = "";
                if (packet.jsonData != null) {
                    msg = packet.jsonData.optString("message", msg);
                }
                listener.onError(new MilatroError(r, msg));
            }
        } catch (JSONException ex) {
            Logger.getLogger(EndConversationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
