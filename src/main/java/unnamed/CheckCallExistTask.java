package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.messaging.listeners.CallbackListener;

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
        int requestId;
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            requestId = CallbackRegistry.requestCounter;
        }
        // Hang up when the server reports that the call no longer exists
        CallbackRegistry.callbackListeners.put(requestId, new CallbackListener() {
            @Override
            public final void onSuccess(Object obj) {
                if (!((Boolean) obj).booleanValue()) {
                    CheckCallExistTask.this.call.hangup("Call does not exist on the server", null);
                }
            }
        });
        MilatroClient client = this.call.client;
        Packet request = new Packet(EventType.CHECK_EXIST_CALL);
        PacketHelper.putRequestFields(requestId, request, "requestId", "callId", this.call.callId);
        PacketSendThread thread = client.packetSendThread;
        if (thread != null) {
            thread.enqueue(request);
        }
    }
}
