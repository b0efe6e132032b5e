/*
 * Parses the packet on the client's executor and fetches the conversation named in convId, passing
 * the result to ConversationFetchListener.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class TimeoutRouteToQueueHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, MilatroClient client) {
        client.getExecutor().execute(() -> {
            packet.parseData();
            client.getConversationFromServer(packet.getString("convId"), new ConversationFetchListener(client));
        });
    }
}
