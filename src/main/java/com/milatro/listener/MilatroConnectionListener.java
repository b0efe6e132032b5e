package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Connection and call events of a client. Called on the client's executor.
 */
public interface MilatroConnectionListener {

    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onIncomingCall(MilatroCall call);

    /**
     * MilatroCall2 calls arrive here instead of onIncomingCall; each call goes to the method of
     * its own type.
     */
    void onIncomingCall2(MilatroCall2 call);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onCustomMessage(String from, JSONObject msg);

    void onTopicMessage(String from, JSONObject msg);
}
