package unnamed;

public final class PacketHelper {
    /**
     * Puts requestId under field0 and field2 under field1.
     */
    public static void putRequestFields(int requestId, Packet packet, String field0, String field1, String field2) {
        packet.put(field0, requestId);
        packet.put(field1, field2);
    }
}
