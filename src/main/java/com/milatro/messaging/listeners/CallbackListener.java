package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns a value. onError does nothing unless overridden.
 */
public abstract class CallbackListener<T> {

    /**
     * Handlers may call this through a raw type, so T is not checked at compile time there.
     */
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
