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

/**
 * Handles the server reply to a delete-messages request: fires DELETE events, removes the rows
 * locally and, if the newest message was among them, refreshes the conversation's last message.
 */
public final class DeleteMessagesHandler extends RequestHandler {

    public static void deleteMessages(Packet j, MilatroClient client) {
        j.parseData();

        try {
            final int r = j.getRequiredInt("r");
            final int reqId
                    = j.getRequiredInt("requestId");
            final StatusListener callback = CallbackRegistry.statusListeners.get(reqId);

            if (r == 0) {
                final ConversationDatabase cvDB = ConversationDatabase.getInstance(client.context);
                final String convId
                        = j.getRequiredString("convId");

                final JSONArray messages = j.getJsonArray("messageIds");
                if (!MediaUtils.isEmpty(messages)) {
                    final String[] messageIds = new String[messages.length()];
                    for (int t = 0; t < messages.length(); t++) {
                        messageIds[t] = messages.getString(t);
                        // The DELETE event needs the stored message, so it is read before the
                        // background delete; ids not found locally are skipped silently.
                        final Message message = cvDB.getMessage(convId, messages.getString(t), client.getUserId());
                        if (message != null) {
                            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, message));
                        }
                    }
                    // Taken before deletion, to compare the newest created time among the deleted
                    // ids with the conversation's newest.
                    long beforeLastSeq = cvDB.getLatestMessageTime(convId, client.getUserId(), messageIds);
                    long maxSeq = 0;
                    // Read before the delete below, so maxSeq still includes the messages being
                    // removed.
                    Cursor cs = cvDB.writableDatabase.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                    if (cs.moveToFirst()) {
                        maxSeq = cs.getLong(0);
                        if (!cs.isClosed()) {
                            cs.close();
                        }
                    } else {
                        if (!cs.isClosed()) {
                            cs.close();
                        }
                    }
                    // Deleted here, so getLastMessage below no longer finds a deleted message.
                    cvDB.deleteMessagesByMessageIds(convId, client.getUserId(), messageIds);

                    // The newest message was deleted, so the conversation's last message changes
                    if (beforeLastSeq == maxSeq) {
                        final Message message = cvDB.getLastMessage(convId, client.getUserId());
                        final Conversation cv = cvDB.getConversation(convId, client.getUserId());
                        if (cv != null) {
                            if (message != null) {
                                cv.text = message.getText();
                                cv.lastMessage = message;
                            } else {
                                // With no messages left, a placeholder notification from the local
                                // user stands in as the last message.
                                cv.text = "";
                                Message nt = new Message(Message.Type.NOTIFICATION);
                                nt.sender = new User(client.getUserId());
                                cv.lastMessage = nt;
                            }
                            client.getDatabaseExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    cvDB.updateConversation(cv);
                                }
                            });
                            EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, cv));
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                // An error reply without message gives an empty text.
                final String message
                        = j.getString("message");
                if (callback != null) {
                    callback.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(DeleteMessagesHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final Packet j, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                deleteMessages(j, client);
            }
        });
    }

}
