package com.milatro;

import static org.junit.Assert.assertTrue;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.MilatroServer;
import server.Tokens;

/**
 * Starts the stand-in server in-process on free ports and connects clients to it through the public API.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerTestBase {

    protected static final String SECRET = "test-secret";
    protected MilatroServer server;
    /**
     * Every client made by newClient, so stopServer can disconnect each one after the test.
     */
    private final List<MilatroClient> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new MilatroServer(SECRET);
        server.settings.setProperty("pingSeconds", "5");
        server.start();
    }

    @After
    public void stopServer() {
        // Clients disconnect while the server still runs, so each ends its own connection before
        // the server stops.
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        server.stop();
    }

    /** A client pointed at the stand-in server, not yet connected. */
    protected MilatroClient newClient(Recorder recorder) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // One address only: the loopback port this test's server was started on.
        client.setServerAddresses(Collections.singletonList(new SocketAddress("127.0.0.1", server.getPort(), null)));
        client.setBaseUrl(server.getBaseUrl());
        client.addConnectionListener(recorder);
        clients.add(client);
        return client;
    }

    protected String token(String userId) {
        // Signed with SECRET, the same secret the server was built with, so the server accepts it.
        return Tokens.make(SECRET, userId, 3600, null);
    }

    /** A client of the given user, connected and logged in. */
    protected MilatroClient connect(String userId, Recorder recorder) throws InterruptedException {
        MilatroClient client = newClient(recorder);
        client.connect(token(userId));
        // Only a first connection reports "connected false"; a reconnect reports "connected true"
        // and would be passed over here.
        recorder.await("connected false");
        assertTrue(client.isConnected());
        return client;
    }

    /** Adds "NAME ok" or "NAME error CODE" (with the error as value) to the recorder. */
    protected static StatusListener status(Recorder recorder, String name) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                // The value is null, so success adds an event but nothing to the values queue.
                recorder.add(name + " ok", null);
            }

            @Override
            public void onError(MilatroError error) {
                recorder.add(name + " error " + error.getCode(), error);
            }
        };
    }

    /** Adds "NAME ok" with the result, or "NAME error CODE" with the error, to the recorder. */
    protected static <T> CallbackListener<T> callback(Recorder recorder, String name) {
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                // A null result adds only the event, since add drops null values.
                recorder.add(name + " ok", result);
            }

            @Override
            public void onError(MilatroError error) {
                recorder.add(name + " error " + error.getCode(), error);
            }
        };
    }

    /** Records what a client's listeners report, as short lines, and waits for them. */
    public static class Recorder implements MilatroConnectionListener {

        /**
         * Events and values are separate queues, and awaitValue matches a value only by type and
         * arrival order, not by event.
         */
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public final BlockingQueue<Object> values = new LinkedBlockingQueue<>();

        /**
         * Null values are dropped, so only events that carry an object put one in values.
         */
        public void add(String event, Object value) {
            events.add(event);
            if (value != null) {
                values.add(value);
            }
        }

        /** Waits up to 20 s for an event starting with the prefix, passing over the others. */
        public String await(String prefix) throws InterruptedException {
            // The deadline is fixed once, so skipped events don't stretch the 20 s wait. Skipped
            // events are removed for good, so awaits must follow the order in which events arrive.
            long end = System.currentTimeMillis() + 20000;
            String event;
            // After the deadline, poll gets a zero or negative wait and returns null at once if
            // nothing is queued.
            while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no event " + prefix);
        }

        @SuppressWarnings("unchecked")
        public <T> T awaitValue(Class<T> type) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            Object value;
            // Values of other types are removed and lost.
            while ((value = values.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (type.isInstance(value)) {
                    return (T) value;
                }
            }
            throw new AssertionError("no value of " + type.getSimpleName());
        }

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            add("connected " + isReconnecting, null);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            add("disconnected " + isReconnecting, null);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            add("incomingCall", call);
        }

        @Override
        public void onIncomingCall2(MilatroCall2 call) {
            add("incomingCall2", call);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            add("error " + error.getCode(), error);
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            add("newToken", null);
        }

        @Override
        public void onCustomMessage(String from, JSONObject msg) {
            add("custom " + from, msg);
        }

        @Override
        public void onTopicMessage(String from, JSONObject msg) {
            add("topic " + from, msg);
        }
    }
}
