package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagesRevokedHandler extends RequestHandler {

    @Override
    public void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> deleteMessages(packet, client));
    }

    public void deleteMessages(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            final String convId = packet.getRequiredString("convId");
            final JSONArray msgIds = (JSONArray) packet.getValue("msgIds");
            final ConversationDatabase db = ConversationDatabase.getInstance(client.context);
            if (!MediaUtils.isEmpty(msgIds)) {
                final String[] messageIds = new String[msgIds.length()];
                for (int i = 0; i < msgIds.length(); i++) {
                    final String messageId = msgIds.getString(i);
                    messageIds[i] = messageId;
                    final Message msg = db.getMessage(convId, messageId, client.getUserId());
                    if (msg != null) {
                        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, msg));
                    }
                }
                client.getDatabaseExecutor().execute(() -> db.deleteMessagesByMessageIds(convId, client.getUserId(), messageIds));

                //get the conversation again from the server
                client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
            }
        } catch (JSONException ex) {
            Logger.getLogger(MessagesRevokedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
