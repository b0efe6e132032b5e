package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the server's answer to a request adding participants to a conversation: the mirror of
 * LeaveConversationHandler.
 */
public final class ParticipantsAddedHandler extends RequestHandler {
    public static void handleAddResponse(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            int error = packet.getRequiredInt("r");
            int requestId = packet.getRequiredInt("requestId");
            CallbackListener callback = CallbackRegistry.callbackListeners.get(requestId);
            ConversationDatabase database = ConversationDatabase.getInstance(client.context);
            if (error == 0) {
                JSONArray added = packet.getJsonArray("added");
                List<User> participants = new ArrayList<>();
                String conversationId = packet.getRequiredString("convId");
                // The conversation may be missing locally; the new members then reach the
                // database with the next fetch of the conversation.
                Conversation conversation = database.getConversation(conversationId, client.getUserId());

                if (!MediaUtils.isEmpty(added)) {
                    for (int index = 0; index < added.length(); index++) {
                        JSONObject addedObject = added.getJSONObject(index);
                        User user = new User(addedObject.optString("user"));
                        user.setName(addedObject.optString("displayName"));
                        user.setAvatarUrl(addedObject.optString("avatarUrl"));
                        user.setRole(User.Role.MEMBER);
                        participants.add(user);
                        if (conversation != null) {
                            if (conversation.participants == null) {
                                conversation.participants = new ArrayList<>();
                            }
                            conversation.participants.add(user);
                        }
                    }
                }
                if (conversation != null) {
                    // saveConversation stores the new users and their participant rows too.
                    client.getDatabaseExecutor().execute(() -> database.saveConversation(client.getUserId(), conversation));
                }
                if (callback != null) {
                    callback.onSuccess(participants);
                }
                if (conversation != null) {
                    EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(error, packet.getString("message")));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ParticipantsAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> handleAddResponse(packet, client));
    }
}
