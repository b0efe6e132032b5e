package unnamed;

import com.milatro.MilatroClient;

/**
 * Completes the status listener waiting on a CALL_STATE request (ringing, answer, reject, or the
 * 486 of a hang-up before answering), as CallReplyHandler does for the other call requests.
 */
public final class CallStateReplyHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
        // Same completion as CallReplyHandler, so both kinds of call request are answered alike.
        client.getExecutor().execute(() -> CallReplyHandler.handleReply(packet));
    }
}
