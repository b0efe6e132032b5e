package unnamed;

import com.milatro.MilatroClient;

public final class PingHandler extends RequestHandler {

    /**
     * Answers a ping with a new PING packet; nothing is sent when client.packetSendThread is null.
     */
    @Override
    public final void handle(Packet packet, MilatroClient client) {
        Packet pingPacket = new Packet(EventType.PING);
        PacketSendThread sendThread = client.packetSendThread;
        if (sendThread != null) {
            sendThread.enqueue(pingPacket);
        }
    }
}
