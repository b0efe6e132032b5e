/*
 * Handles the server's reply to a delete-messages request. On success it announces each deleted
 * message that exists locally and removes the rows. When the conversation's newest message was
 * among them, it rebuilds the conversation's last message and text. The reply's requestId selects
 * a StatusListener from CallbackRegistry, which is told of success or of the error code r. handle
 * runs all of this on the client executor, while the rebuilt conversation is written through the
 * database executor.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesHandler extends RequestHandler {

    public static void deleteMessages(Packet packet, MilatroClient client) {
        packet.parseData();

        try {
            // r is the reply's result code: 0 takes the delete path, and any other value is passed
            // to the callback as the error code.
            final int r = packet.getRequiredInt("r");
            final int requestId = packet.getRequiredInt("requestId");
            // The listener may be absent; both callback calls below are guarded by a null check.
            final StatusListener callback = CallbackRegistry.statusListeners.get(requestId);

            if (r == 0) {
                final ConversationDatabase database = ConversationDatabase.getInstance(client.context);
                final String convId = packet.getRequiredString("convId");

                // A missing or empty messageIds array skips all deletion work, yet the callback
                // below still reports success.
                final JSONArray messages = packet.getJsonArray("messageIds");
                if (!MediaUtils.isEmpty(messages)) {
                    final String[] messageIds = new String[messages.length()];
                    for (int i = 0; i < messages.length(); i++) {
                        messageIds[i] = messages.getString(i);
                        // Each message is loaded before the delete so the DELETE change can carry
                        // it; ids with no local row are still deleted but raise no event.
                        final Message message = database.getMessage(convId, messages.getString(i), client.getUserId());
                        if (message != null) {
                            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, message));
                        }
                    }
                    // Computed from the ids about to be removed, then compared below with the
                    // conversation's newest server_created_at for this user.
                    long deletedLatestTime = database.getLatestMessageTime(convId, client.getUserId(), messageIds);
                    long latestTime = 0;
                    // Read before the delete below, so latestTime still includes the messages being
                    // removed.
                    Cursor cursor = database.writableDatabase.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                    // latestTime stays 0 when the conversation has no rows for this user; the
                    // cursor is closed on both branches.
                    if (cursor.moveToFirst()) {
                        latestTime = cursor.getLong(0);
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    } else {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Deleted here, so getLastMessage below no longer finds a deleted message.
                    database.deleteMessagesByMessageIds(convId, client.getUserId(), messageIds);

                    // The newest message was deleted, so the conversation's last message changes
                    if (deletedLatestTime == latestTime) {
                        // Runs after the delete, so it yields the newest remaining message, or
                        // null when none are left.
                        final Message message = database.getLastMessage(convId, client.getUserId());
                        final Conversation conversation = database.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            if (message != null) {
                                conversation.text = message.getText();
                                conversation.lastMessage = message;
                            } else {
                                // With nothing left, the text is cleared and lastMessage becomes a
                                // NOTIFICATION placeholder whose sender is the local user, rather
                                // than null.
                                conversation.text = "";
                                Message placeholder = new Message(Message.Type.NOTIFICATION);
                                placeholder.sender = new User(client.getUserId());
                                conversation.lastMessage = placeholder;
                            }
                            // The write is queued on the database executor while the UPDATE change
                            // is sent at once, so listeners may see the change before the row is
                            // stored.
                            client.getDatabaseExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    database.updateConversation(conversation);
                                }
                            });
                            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                // An error reply without message gives an empty text.
                final String message = packet.getString("message");
                if (callback != null) {
                    callback.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            // A JSONException, such as a missing r or requestId, is only logged and no callback is
            // made.
            Logger.getLogger(DeleteMessagesHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * handle returns at once; deleteMessages runs later on the client's executor, which is also
     * where the callback fires.
     */
    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                deleteMessages(packet, client);
            }
        });
    }

}
