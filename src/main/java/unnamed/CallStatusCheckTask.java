package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.TimerTask;

public final class CallStatusCheckTask extends TimerTask {
    public final MilatroCall call;

    public CallStatusCheckTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public final void run() {
        checkCallExists(call.client, call.callId, () -> call.hangup("Call does not exist on the server", null));
    }

    /**
     * Sends CHECK_EXIST_CALL for the call id and runs hangup when the server no longer has the
     * call. CheckCallExistTask does the same for a MilatroCall2.
     */
    public static void checkCallExists(MilatroClient client, String callId, Runnable hangup) {
        int requestId;
        // Incremented under the lock so that two checks running at once get distinct request ids.
        synchronized (CallbackRegistry.lock) {
            CallbackRegistry.requestCounter++;
            requestId = CallbackRegistry.requestCounter;
        }
        // Hang up when the server reports that the call no longer exists
        CallbackRegistry.callbackListeners.put(requestId, new CallbackListener() {
            @Override
            public final void onSuccess(Object result) {
                // Expects a Boolean result; true keeps the call.
                if (!(Boolean) result) {
                    hangup.run();
                }
            }
        });
        Packet request = new Packet(EventType.CHECK_EXIST_CALL);
        PacketHelper.putRequestFields(requestId, request, "requestId", "callId", callId);
        PacketSendThread thread = client.packetSendThread;
        // Without a send thread no request goes out, though the listener stays registered.
        if (thread != null) {
            thread.enqueue(request);
        }
    }
}
