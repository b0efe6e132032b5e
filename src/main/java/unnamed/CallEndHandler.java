package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

/**
 * The other party, or the server, ended a MilatroCall2. The optional "cause" (one of
 * MilatroCall2.EndCallCause) is passed to the listener, NORMAL when absent. Unknown call ids are
 * ignored.
 */
public final class CallEndHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Runs on the client's executor, the same one the other call handlers use.
        client.getExecutor().execute(() -> handleCallEnd(packet, client));
    }

    public static void handleCallEnd(Packet packet, MilatroClient client) {
        packet.parseData();
        String callId = packet.getString("callId");
        String cause = packet.getString("cause");
        // An empty or absent cause becomes NORMAL, so the listener always gets a value.
        if (MediaUtils.isEmpty(cause)) {
            cause = MilatroCall2.EndCallCause.NORMAL.getValue();
        }
        // The ending is shared with an invite cancel, so both paths clean up alike.
        VideoRoomCallInviteCancelHandler.endCall(client, callId, cause);
    }
}
