/*
 * Completes a login attempt. On success it saves the logged-in user to the local conversation
 * database on the client's database executor, then reports to the caller's listener. On error it
 * runs the base handling and then forwards the error.
 */
package com.milatro;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ConversationDatabase;

public final class ClientLoginListener extends StatusListener {

    public final User user;

    public final ClientAuthCallback callback;

    public ClientLoginListener(final ClientAuthCallback callback, final User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onSuccess() {
        // The database write is only queued on the executor, so the caller's onSuccess below can
        // run before the user row is saved.
        callback.client.getDatabaseExecutor().execute(() -> {
            final ConversationDatabase db = ConversationDatabase.getInstance(callback.client.context);
            final User storedUser = db.getUser(callback.client.userId);
            if (storedUser == null) {
                db.insertUser(user);
            } else {
                db.updateUser(user);
            }
        });

        if (callback.listener != null) {
            callback.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (callback.listener != null) {
            callback.listener.onError(error);
        }
    }
}
