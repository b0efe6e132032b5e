package com.milatro;

import static org.junit.Assert.assertEquals;

import com.milatro.listener.StatusListener;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectionTest extends ServerTestBase {

    @Test
    public void connectsAndLogsIn() throws Exception {
        MilatroClient client = connect("alice", new Recorder());
        assertEquals("alice", client.getUserId());
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        aliceClient.sendCustomMessage("bob", new JSONObject().put("hello", "bob"), new StatusListener() {
            @Override
            public void onSuccess() {
                alice.add("sent", null);
            }
        });
        alice.await("sent");
        bob.await("custom alice");
        assertEquals("bob", bob.awaitValue(JSONObject.class).getString("hello"));
    }
}
