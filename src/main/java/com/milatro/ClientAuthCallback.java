package com.milatro;

import com.milatro.listener.StatusListener;

/**
 * The client and the app's listener of one updateUserInfo request.
 */
public final class ClientAuthCallback {

    public final MilatroClient client;

    public final StatusListener listener;

    /**
     * The listener may be null; updateUserInfo passes the app's unchanged.
     */
    public ClientAuthCallback(MilatroClient client, StatusListener listener) {
        this.client = client;
        this.listener = listener;
    }
}
