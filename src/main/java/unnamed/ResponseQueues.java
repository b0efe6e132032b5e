package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds queues of packets, keyed by string.
 */
public final class ResponseQueues {

    /**
     * Packet queues by key; ConcurrentHashMap for thread-safe access.
     */
    public static final ConcurrentHashMap<String, Queue<Packet>> queues =
            new ConcurrentHashMap<>();

}
