package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the session every 15 s and loops until running is set to false.
 */
public final class ConnectionWatchdog extends Thread {

    public SocketConnectionThread connectionThread;
    public volatile boolean running = false;

    @Override
    public final void run() {
        running = true;

        while (running) {
            // Close the session once it has been silent for longer than the timeout plus one check interval
            if (connectionThread != null && connectionThread.isActive()) {
                long inactiveTime = System.currentTimeMillis() - connectionThread.lastActivityTime;
                if (inactiveTime > CallbackRegistry.timeoutMillis + 15 * 1000) {
                    connectionThread.close();
                }
            }

            try {
                // This interval is also added to the timeout above. With 45000 + 15000 ms, a
                // silent session closes between 60 and 75 s after its last activity.
                Thread.sleep(15 * 1000);
            } catch (InterruptedException | IllegalArgumentException ex) {
                Logger.getLogger(ConnectionWatchdog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
