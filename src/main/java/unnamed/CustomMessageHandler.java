package unnamed;

import com.milatro.MilatroClient;

/**
 * Handles the reply to a CUSTOM_MESSAGE sent by MilatroClient.sendCustomMessage and reports it to
 * the listener of the request.
 */
public final class CustomMessageHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(() -> GenericResponseHandler.onGenericResult(packet));
    }
}
