import android.Manifest;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Tokens;

/**
 * The library's example: two users of one app. Alice and Bob connect to the stand-in server, Alice opens a
 * conversation with Bob and sends him a message, then calls him; Bob answers and Alice hangs up. Each event is
 * printed. Android here is Robolectric's, so the app's part runs inside its runner.
 *
 * Settings (system properties): milatro.host, milatro.port, milatro.httpPort, milatro.secret; their defaults are
 * those of the README's command that starts the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Each setting is read once, when the class loads, so a property set after that has no effect.
     */
    static final String HOST = System.getProperty("milatro.host", "127.0.0.1");
    static final int PORT = Integer.getInteger("milatro.port", 9500);
    static final int HTTP_PORT = Integer.getInteger("milatro.httpPort", 9580);
    static final String SECRET = System.getProperty("milatro.secret", "devsecret");

    /**
     * Runs the test through JUnit so the example starts as a plain program. The exit code is 0
     * only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // An app asks its user for the microphone before it calls.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each side's ENDED state counts this down once: Alice's outgoing call and Bob's incoming
        // one. It opens only when both calls have ended.
        CountDownLatch ended = new CountDownLatch(2);
        MilatroClient alice = connect("alice", ended);
        MilatroClient bob = connect("bob", ended);

        // Registered before Alice creates the conversation, so Bob's listener is already in place
        // when the message arrives.
        bob.addChangeEventListener(change -> {
            if (change.getObject() instanceof Message) {
                say("bob", "message " + change.getChangeType() + ": " + ((Message) change.getObject()).getText());
            }
        });
        CountDownLatch sent = new CountDownLatch(1);
        alice.createConversation(Collections.singletonList(new User("bob")), null, false, true,
                new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        say("alice", "conversation " + conversation.getId());
                        conversation.sendMessage(alice, new Message("Hello Bob"), new StatusListener() {
                            @Override
                            public void onSuccess() {
                                say("alice", "message sent");
                                sent.countDown();
                            }
                        });
                    }
                });
        // The wait is bounded. After 20 seconds the call starts even if the message was never
        // confirmed.
        sent.await(20, TimeUnit.SECONDS);

        // Alice is the caller. CallEvents hangs up on the side whose user matches getFrom, so this
        // "alice" must equal her user id.
        MilatroCall call = new MilatroCall(alice, "alice", "bob");
        call.setCallListener(new CallEvents("alice", ended));
        call.makeCall(new StatusListener() {
            @Override
            public void onSuccess() {
                say("alice", "calling bob");
            }
        });
        // After 30 seconds both clients disconnect, whether or not the call has ended.
        ended.await(30, TimeUnit.SECONDS);
        alice.disconnect();
        bob.disconnect();
    }

    /**
     * Returns after login or after 20 seconds, whichever comes first. A client that never
     * connected is returned as well.
     */
    MilatroClient connect(String userId, CountDownLatch ended) throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setServerAddresses(Collections.singletonList(new SocketAddress(HOST, PORT, null)));
        client.setBaseUrl("http://" + HOST + ":" + HTTP_PORT);
        client.addConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient c, boolean isReconnecting) {
                say(userId, "connected");
                connected.countDown();
            }

            @Override
            public void onConnectionDisconnected(MilatroClient c, boolean isReconnecting) {
                say(userId, "disconnected");
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
                say(userId, "incoming call from " + call.getFrom());
                // Set before ringing and answer, so their state changes reach CallEvents.
                call.setCallListener(new CallEvents(userId, ended));
                // Bob rings and answers at once, with no listener for either step.
                call.ringing(null);
                call.answer(null);
            }

            @Override
            public void onIncomingCall2(MilatroCall2 call) {
            }

            @Override
            public void onConnectionError(MilatroClient c, MilatroError error) {
                say(userId, "connection error " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onRequestNewToken(MilatroClient c) {
                say(userId, "token expired");
            }

            @Override
            public void onCustomMessage(String from, JSONObject msg) {
            }

            @Override
            public void onTopicMessage(String from, JSONObject msg) {
            }
        });
        // The connection listener above is added before connect, so the login event cannot be
        // missed.
        client.connect(Tokens.make(SECRET, userId, 3600, null));
        connected.await(20, TimeUnit.SECONDS);
        return client;
    }

    /** Prints a call's events; the caller hangs up once media flows. */
    static class CallEvents implements MilatroCall.MilatroCallListener {

        final String userId;
        final CountDownLatch ended;

        CallEvents(String userId, CountDownLatch ended) {
            this.userId = userId;
            this.ended = ended;
        }

        @Override
        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int code, String message) {
            say(userId, "call " + state + " (" + code + ")");
            if (state == MilatroCall.SignalingState.ENDED) {
                ended.countDown();
            }
        }

        @Override
        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
            say(userId, "media " + state);
            // Only the caller hangs up. On Bob's side getFrom is Alice, so this does not fire
            // there.
            if (state == MilatroCall.MediaState.CONNECTED && userId.equals(call.getFrom())) {
                call.hangup(null);
            }
        }

        @Override
        public void onError(MilatroCall call, int code, String message) {
            say(userId, "call error " + code + " " + message);
        }

        @Override
        public void onCallInfo(MilatroCall call, JSONObject info) {
        }

        @Override
        public void onLocalStream(MilatroCall call) {
        }

        @Override
        public void onRemoteStream(MilatroCall call) {
        }

        @Override
        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String reason) {
        }
    }

    static void say(String userId, String event) {
        System.out.println(userId + ": " + event);
    }
}
