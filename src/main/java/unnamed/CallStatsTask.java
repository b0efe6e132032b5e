package unnamed;

import com.milatro.call.MilatroCall2;

import java.util.TimerTask;

/**
 * Runs every second while a MilatroCall2 is in its room. It reads the bytes received on the remote
 * track and, when they have not grown for more than 8 checks while the client is connected, leaves
 * and joins the room again. A rejoin waits until media has flowed once more before it can repeat.
 */
public final class CallStatsTask extends TimerTask {
    public final MilatroCall2 call;

    public CallStatsTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        this.call.collectStats(this::onStats);
    }

    public final void onStats(MilatroCall2.MilatroCallStats stats) {
        // Both counters are summed, so growth in either counts as media flowing.
        long received = stats.callBytesReceived + stats.videoBytesReceived;
        // progress holds the previous byte count.
        long delta = received - (long) this.call.progress;
        this.call.progress = received;
        this.call.lastStatsTime = stats.timeStamp;
        // Stalls count only after media has flowed (active) and while connected; offline stalls
        // are waited out.
        if (delta <= 0L && this.call.active && this.call.client.isConnected()) {
            ++this.call.reconnectCount;
            // More than 8 one-second checks: the 9th stalled check in a row, about 9 seconds
            // without bytes, rejoins.
            if (this.call.reconnectCount > 8) {
                // leaveRoom resets reconnectCount and active, then joins the room again.
                this.call.leaveRoom();
            }
        } else {
            if (delta > 0L) {
                this.call.active = true;
            }
            this.call.reconnectCount = 0;
        }
    }
}
