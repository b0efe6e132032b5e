package unnamed;

import com.milatro.call.MilatroCall2;

import java.util.TimerTask;

/**
 * Asks the server whether a MilatroCall2 still exists, and hangs the call up when it does not.
 */
public final class CheckCallExistTask extends TimerTask {
    public final MilatroCall2 call;

    public CheckCallExistTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        CallStatusCheckTask.checkCallExists(call.client, call.callId, () -> call.hangup("Call does not exist on the server", null));
    }
}
