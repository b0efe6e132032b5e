package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.messaging.ChatRequest;

/**
 * Marks a stored chat request as timed out and announces the change. Packets for
 * conversations with no stored request are ignored.
 */
public final class ChatRequestMarkHandler extends RequestHandler {

    @Override
    public final void handle(final Packet pkt, final MilatroClient client) {
        client.getExecutor().execute(() -> handleRequestMark(pkt, client));
    }

    public static void handleRequestMark(final Packet pkt, final MilatroClient client) {
        pkt.parseData();
        String convId = pkt.getString("convId");
        final ChatRequest req = client.chatRequestMap.get(convId);
        if (req != null) {
            req.timedOut = true;
            // Writes the same object back under the same key, so the map entry stays mapped to
            // this request.
            client.chatRequestMap.put(convId, req);
            EventManager.notifyTimeoutAnswerChat(client, req);
        }
    }
}
