package unnamed;

import com.milatro.MilatroClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the server's notice that participants were removed from a conversation: their rows are
 * deleted locally, then the conversation is fetched again and announced as an UPDATE.
 */
public final class ParticipantRemovedHandler extends RequestHandler {

    @Override
    public void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> handleRemoved(packet, client));
    }

    public static void handleRemoved(final Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            final String convId = packet.getRequiredString("convId");
            final JSONArray removed = packet.getJsonArray("removed");
            final ConversationDatabase db = ConversationDatabase.getInstance(client.context);
            if (!MediaUtils.isEmpty(removed)) {
                final String[] userIds = new String[removed.length()];
                for (int i = 0; i < removed.length(); i++) {
                    userIds[i] = removed.getJSONObject(i).optString("user");
                }
                client.getDatabaseExecutor().execute(() -> db.deleteParticipants(convId, userIds));
            }
            // The fetched conversation is saved before the UPDATE is raised, so a removed current
            // user reads as LEFT.
            client.getConversationFromServer(convId, new ConversationUpdateCallback(client));
        } catch (JSONException ex) {
            Logger.getLogger(ParticipantRemovedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
