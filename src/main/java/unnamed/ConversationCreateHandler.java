package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles notice of a new conversation by fetching its full data from the server before raising
 * the event.
 */
public final class ConversationCreateHandler extends PacketHandler {

    @Override
    public void handle(Packet packet, MilatroClient client) {
        client.c().execute(() -> handleConversation(packet, client));
    }

    public void handleConversation(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            String convId = packet.getRequiredString("convId");
            String userId = packet.getRequiredString("userId");
            String displayName = packet.getString("displayName");
            User user = new User(userId);
            // An empty display name leaves the user's name unset instead of setting it to "".
            if (!MediaUtils.isEmpty2((Object) displayName)) {
                user.setName(displayName);
            }
            CallbackListener callbackListener = new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    Conversation conversation = (Conversation) object;
                    // The event fires only when the server returns a conversation; errors in the
                    // fetch are not reported here.
                    if (conversation != null) {
                        EventManager.a(client, true, (Conversation) conversation, user);
                    }
                }
            };
            client.getConversationFromServer(convId, callbackListener);
        } catch (JSONException ex) {
            Logger.getLogger(ConversationCreateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
