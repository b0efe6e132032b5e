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
    public void handle(final Packet packet, final MilatroClient sc) {
        sc.getExecutor().execute(() -> deleteMessages(packet, sc));
    }

    public void deleteMessages(final Packet packet, final MilatroClient sc) {
        packet.parseData();
        try {
            final String convId = packet.getRequiredString("convId");
            final JSONArray msgIds = (JSONArray) packet.getValue("msgIds");
            final ConversationDatabase db = ConversationDatabase.getInstance(sc.context);
            if (!MediaUtils.isEmpty(msgIds)) {
                final String[] arr = new String[msgIds.length()];
                int i = 0;
                for (; i < msgIds.length(); i++) {
                    final String mid = msgIds.getString(i);
                    arr[i] = mid;
                    final Message msg = db.getMessage(convId, mid, sc.getUserId());
                    if (msg != null) {
                        EventManager.notifyChange(sc, new MilatroChange(MilatroChange.Type.DELETE, msg));
                    }
                }
                sc.getDatabaseExecutor().execute(() -> db.deleteMessagesByMessageIds(convId, sc.getUserId(), arr));

                //get the conversation again from the server
                sc.getConversationFromServer(convId, new ConversationUpdateCallback(sc));
            }
        } catch (JSONException ex) {
            Logger.getLogger(MessagesRevokedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
