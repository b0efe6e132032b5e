package unnamed;

import com.milatro.MilatroClient;

/**
 * Handler that ignores the packet.
 */
public final class NoOpHandler extends RequestHandler {

    /**
     * Packets of this kind are consumed without any response.
     */
    @Override
    public final void handle(Packet packet, MilatroClient milatroClient) {
        // Intentionally do nothing
    }
}
