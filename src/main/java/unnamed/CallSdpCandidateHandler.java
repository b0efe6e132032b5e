package unnamed;

import com.milatro.MilatroClient;

/**
 * Reply to CALL_SDP_CANDIDATE. No listener waits on these request ids, so the reply is dropped.
 */
public final class CallSdpCandidateHandler extends RequestHandler {

    @Override
    public final void handle(Packet packet, MilatroClient client) {
    }
}
