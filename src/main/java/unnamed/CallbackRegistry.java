package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state shared by all handlers; listeners are keyed by request id.
 */
public final class CallbackRegistry {
    /**
     * The one request-id counter of the library, taken under lock. It is seeded once at class load
     * with the time in whole seconds, so ids stay unique across restarts.
     */
    public static int requestCounter = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
    /**
     * In milliseconds; the watchdog adds its 15 s interval to it.
     */
    public static final int timeoutMillis = 45000;
    public static final Object lock = new Object();
    public static final Object connectionLock = new Object();
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
}
