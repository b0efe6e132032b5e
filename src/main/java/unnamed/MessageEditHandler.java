/*
 * Applies a message edit carried in a packet. The newContent value is itself JSON text, and its
 * content field becomes the text of the locally stored message. The message row is then rewritten
 * on the database executor and an UPDATE change is sent for the message. The conversation is then
 * refetched so EditConversationCallback can announce it if the edited message is still its last
 * one.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEditHandler extends RequestHandler {
    /**
     * The row is matched by message id and by the message's client id in the user_id column, so a
     * row with the same message id under another user is left alone.
     */
    public static void updateMessageRecord(ConversationDatabase database, Message message) {
        ContentValues values = ConversationDatabase.messageToValues(message);
        database.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{message.getId(), message.getClientId()});
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleEditResponse(packet, client));
    }

    public final void handleEditResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String conversationId = packet.getRequiredString("convId");
            String messageId = packet.getRequiredString("msgId");
            String updatedContent = packet.getRequiredString("newContent");

            ConversationDatabase database = ConversationDatabase.getInstance(client.context);
            if (!MediaUtils.isEmpty(updatedContent)) {
                // newContent is parsed a second time; for example, {"content":"hi"} sets the
                // message text to hi. A missing content key throws a JSONException, which is only
                // logged.
                JSONObject contentJson = new JSONObject(updatedContent);
                String content = contentJson.getString("content");
                Message message = database.getMessage(conversationId, messageId, client.getUserId());

                // An edit for a message not stored locally is dropped, with no event and no
                // refetch.
                if (message == null) {
                    return;
                }

                message.text = content;
                // The text is set in memory first; the row update is queued, so the UPDATE event
                // below can run before the database reflects it.
                client.getDatabaseExecutor().execute(() -> updateMessageRecord(database, message));

                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, message));

                CallbackListener callback = new EditConversationCallback(client, message);
                client.getConversationFromServer(conversationId, callback);
            }
        } catch (JSONException e) {
            Logger.getLogger(MessageEditHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
