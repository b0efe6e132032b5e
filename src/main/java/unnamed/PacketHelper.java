package unnamed;

public final class PacketHelper {
    /**
     * Puts requestId under idKey and value under key.
     */
    public static void putRequestFields(int requestId, Packet packet, String idKey, String key, String value) {
        packet.put(idKey, requestId);
        packet.put(key, value);
    }
}
